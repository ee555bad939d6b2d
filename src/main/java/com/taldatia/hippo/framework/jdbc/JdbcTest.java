/*
 * Command-line check that looks up the DataSource bound as "DefaultDS" in the default JNDI
 * context, runs a query on table tab and prints its rows through DBLayer.
 */
package com.taldatia.hippo.framework.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JdbcTest {
  public static void main(String[] args) throws Exception {
      Context ctx = new InitialContext();
      DataSource ds = (DataSource) ctx.lookup("DefaultDS");
      Connection conn = ds.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("select * from tab");
      DBLayer dbl = new DBLayer();
      dbl.printResultSet(rs, System.out);
      System.out.println("Result Set is " + rs);
      // The connection is closed only if every step above succeeds.
      conn.close();
  }

}
