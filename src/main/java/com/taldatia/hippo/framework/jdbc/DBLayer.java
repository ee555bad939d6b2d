/*
 * Runs SQL text through a shared Statement field and prints result sets. The class never assigns
 * conn or stmt, so stmt must be set before manipTable or queryTable is called.
 */
package com.taldatia.hippo.framework.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DBLayer {

    Connection conn;
    Statement stmt;
    ResultSet rs;


    public void manipTable(String sql) throws Exception {
        stmt.executeUpdate(sql);
    }

    public ResultSet queryTable(String sql) throws Exception {
        rs = null;
        rs = stmt.executeQuery(sql);
        return rs;
    }

    public void printResultSet(ResultSet rs,OutputStream os) throws Exception{
        PrintWriter out = new PrintWriter(os);
        ResultSetMetaData rsProp = rs.getMetaData();
        int n = rsProp.getColumnCount();
        // Sized n+1 so indexes match JDBC's 1-based column numbers; slot 0 stays unused.
        String colName[] = new String[n + 1];
        for (int k = 1; k <= n; k++)
            colName[k] = rsProp.getColumnName(k);
        int recs = 1;

        while (rs.next()) {
            out.println("--- Record " + recs++ + " ------------");
            for (int i = 1; i <= n; i++) {
                out.print(colName[i] + ": ");
                out.println( rs.getObject(i));
            }
            out.println();
        }
        colName = null;
        // Flushing pushes the buffered text to os; the stream is left open for the caller.
        out.flush();
    }


}
