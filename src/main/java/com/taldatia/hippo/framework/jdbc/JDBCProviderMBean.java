/*
 * Management interface for a datasource service named by OBJECT_NAME, exposing its data source
 * class, connection and reconnect property strings and JNDI name.
 */
package com.taldatia.hippo.framework.jdbc;

import com.taldatia.hippo.framework.common.ServiceMBean;

public interface JDBCProviderMBean extends ServiceMBean {
    public final static String OBJECT_NAME = "Framework:service=Datasource";

    void setDataSourceClass(String dataSourceClass);

    String getDataSourceClass();



    String getConnectionProperties();

    void setConnectionProperties(String props);

    String getReconnectProperties();

    void setReconnectProperties(String reconnectProperties);

    void setJndiName(String name);

    String getJndiName();

}
