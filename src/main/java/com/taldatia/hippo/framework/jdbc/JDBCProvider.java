/*
 * Configures a JDBC DataSource object by reflection and publishes it in JNDI as a managed service.
 * The setters hold the JNDI name, the DataSource class name and two property strings. startService
 * creates the class, parses the connection string with parseProperties and pushes each entry into
 * the object through setProperty. It then binds the object and both parsed Properties sets, and
 * stopService unbinds the same three names. The setters must run before startService, which reads
 * the fields directly and derives the extra JNDI names from the JNDI name.
 */
package com.taldatia.hippo.framework.jdbc;

import com.taldatia.hippo.framework.common.ServiceMBeanSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JDBCProvider extends ServiceMBeanSupport implements JDBCProviderMBean {
    /**
     * JNDI name the DataSource is bound under; with one leading slash removed, it is also the
     * suffix of the two properties entries.
     */
    private String bindName;
    private String dataSourceClass;
    /**
     * Raw connection properties as name=value pairs separated by blanks; at start each pair
     * becomes a setter call on the DataSource.
     */
    private String props;
    /**
     * Same format as the connection properties but optional; when null, an empty Properties set is
     * still bound.
     */
    private String reconnectProperties;
    /**
     * Creates a new <code>JDBCProvider</code> instance.
     *
     */
    public JDBCProvider() {
    }

    public String getName() {
        return OBJECT_NAME;
    }
    public void setDataSourceClass(String clz) {
        log.debug("dataSourceClass: " + clz + ". ");
        this.dataSourceClass = clz;
    }
    public String getDataSourceClass() {
        return this.dataSourceClass;
    }
    public void setJndiName(String name) {
        this.bindName = name;
    }

    public String getJndiName() {
        return this.bindName;
    }
    public String getConnectionProperties() { return this.props; }
    public void setConnectionProperties(String _props) { props = _props; }

    public String getReconnectProperties() {
        return reconnectProperties;
    }

    public void setReconnectProperties(String reconnectProperties) {
        this.reconnectProperties = reconnectProperties;
    }

    public void startService() throws Exception {
        Context ctx;
        try {
           ctx = new InitialContext();
        } catch (NamingException ne) {
            log.error("Unable to obtain initial context", ne);
            throw ne;
        }

        Object dsObject;
        Properties connProps = null;
        try {
            // newInstance uses the no-argument constructor, so the configured class needs an
            // accessible one.
            Class dsClz = Class.forName(dataSourceClass);
            dsObject = dsClz.newInstance();
        } catch (Exception ex) {
            log.error("Could not load Datasource class");
            throw ex;
        }
        try{
            // The connection string is parsed with no null check, unlike the reconnect string, so
            // it must be set before start.
            connProps = parseProperties(props);
        }catch(IOException ex)
        {
            log.error("ConnectionProperties Configuration data error");
            throw ex;
        }

        // An empty default means the reconnect entry is always bound as a Properties object, even
        // when nothing was configured.
        Properties reconnectProps = new Properties();
        if (this.reconnectProperties != null) {
            try{
                reconnectProps = parseProperties(reconnectProperties);
            }catch(IOException ex)
            {
                log.error("ReconnectProperties Configuration data error");
                throw ex;
            }
        }
        
        // A Properties table has no fixed iteration order, so the setters are called in no
        // particular order.
        Enumeration keys = connProps.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = (String) connProps.get(key);
            log.debug("key: " + key
                    + ", " + "value: " + val);
            setProperty(dsObject, key, val);
        }

        // The DataSource is bound before the two properties entries, so if this bind throws,
        // neither of them is bound.
        ctx.bind(bindName, dsObject);
        log.info("DataSource " + bindName + " started.");
        String ds = bindName;
        
        // Only one leading slash is removed: "/DefaultDS" gives "ConnectionPropertiesDefaultDS"
        // and "ReconnectPropertiesDefaultDS", the same names stopService unbinds.
        if(ds.startsWith("/"))
        {
            ds = ds.substring(1);
        }
        ctx.bind("ConnectionProperties" + ds, connProps);
        ctx.bind("ReconnectProperties" + ds, reconnectProps);
    }

    /**
     * Looks for a public one-argument method named "set" plus the key exactly as written, so key
     * "URL" calls setURL and key "url" calls seturl. It converts the string to that method's
     * parameter type and invokes it.
     */
    private void setProperty(Object o, String name, String value) throws Exception
    {
        String setter = "set" + name;
        try {
            Method[] methods = o.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Class[] paramT = methods[i].getParameterTypes();
                // Only the first match in getMethods order is used, and a key with no matching
                // method is skipped without any message.
                if (methods[i].getName().equals(setter)
                        && paramT.length == 1) {
                    log.debug("method name: " + methods[i].getName());
                    String typeName = paramT[0].getName();
                    Object[] args = new Object[1];
                    if(typeName.equals("java.lang.String"))
                    {
                        args[0] = value;
                    }
                    else if(typeName.equals("int") || typeName.equals("java.lang.Integer"))
                    {
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // logs and rethrows, so startService fails.
                        args[0] = new Integer(value);
                    }
                    else if(typeName.equals("boolean") || typeName.equals("java.lang.Boolean"))
                    {
                        // Any text other than "true", in any letter case, gives false.
                        args[0] = new Boolean(value);
                    }
                    else if(typeName.equals("Properties") || typeName.equals("java.util.Properties"))
                    {
                        // value format: key/value|key/value|...
                        Properties props = new Properties();
                        String _key = null;
                        String _val = null;
                        // For example, "user/sa|password/x" gives user=sa and password=x; each
                        // pair is split at its first slash, so a value may contain more slashes.
                        StringTokenizer st = new StringTokenizer(value, "|");
                        String token = null;
                        while(st.hasMoreTokens())
                        {
                            token = st.nextToken();

                            int solidusPosition = token.indexOf("/");
                            _key = token.substring(0, solidusPosition);
                            _val = token.substring(solidusPosition + 1);
                            props.put(_key, _val);
                            log.debug("_key: " + _key);
                            log.debug("_val: " + _val);
                        }
                        args[0] = props;                 
                    }
                    else {
                        log.warn("unknown set property arguments type: " + setter +
                                " ( " + typeName + " )");
                        // Passing the raw String works only if the parameter type accepts a
                        // String; otherwise invoke throws IllegalArgumentException, which is
                        // rethrown.
                        args[0] = value;
                    }
                    methods[i].invoke(o, args);
                    break;
                }
            }
        } catch (Exception e) {
            log.warn(e);
            log.warn("Could not set property: " + name);
            throw e;
        }
    }

    /**
     * All three unbinds share one try block, so the first failure skips the remaining unbinds and
     * is only logged as a warning; the method never throws.
     */
    public void stopService() {
        try{
            Context ctx = new InitialContext();
            ctx.unbind(bindName);
            String ds = bindName.startsWith("/") ? bindName.substring(1) : bindName;
            ctx.unbind("ConnectionProperties" + ds);
            ctx.unbind("ReconnectProperties" + ds);
        }catch(Exception ex)
        {
            log.warn("Exception occurred when unbind data source "
                            + bindName);
        }
        log.info("DataSource " + bindName + " stoped.");
    }

    private Properties parseProperties(String s_props) throws IOException
    {
        Properties result = new Properties();
        String blanks = " \t\n\r";
        String blankseq = blanks + "=";

        // Delimiters come back as tokens, and each nextToken call switches the delimiter set: keys
        // end at a blank or "=", values only at a blank. So "url=jdbc:a?x=y" keeps the value
        // "jdbc:a?x=y", but a value cannot contain blanks.
        StringTokenizer st = new StringTokenizer(s_props, blankseq, true);

        String key = null;
        String value = null;

        while(st.hasMoreTokens())
        {
            key = st.nextToken(blankseq);
            // Blanks between pairs come back as tokens and are skipped here, so "a=1  b=2" yields
            // exactly two entries.
            if (key.trim().equals(""))
            {
                continue;
            }
            String eq = st.nextToken(blankseq);
            // A blank between the key and "=" makes this token a blank, so "a =1" fails with
            // IOException; "=" must directly follow the key.
            if (!eq.equals("="))
            {
                throw new IOException("Could not parse properties string: " + s_props);
            }
            // A key with "=" at the very end of the string, as in "a=", gets an empty value.
            value = "";
            if(st.hasMoreTokens())
            {
                value = st.nextToken(blanks);
            }

            result.setProperty(key, value);
        }
        return result;
    }
}
