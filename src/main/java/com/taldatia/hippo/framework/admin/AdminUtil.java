/*
 * Static helpers for a JMX-based admin layer. They build ObjectNames under an MBean server's
 * default domain, convert a domain model of servers, services and machines (BDomain, BServer,
 * BService, BMachine) to and from a DOM document, parse and format key=value strings, sort Vectors
 * by reflection, and resolve ${key} placeholders. xmlToObject reads machines before servers so
 * that each server's machineRef can be linked to a machine that is already built, and it passes
 * host and address values through findPropertyValue. The configuration behind findPropertyValue is
 * loaded lazily into a shared static field and reused on later calls.
 */
package com.taldatia.hippo.framework.admin;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdminUtil {
    public AdminUtil() {
    }

    /**
     * Returns a fixed domain name whatever server is in use, whereas the static name builders
     * below ask the MBean server for its default domain.
     */
    public String getDomain() {
        return "DefaultDomain";
    }

    /**
     * Each of these name builders yields "<default domain>:service=<key>"; for a server whose
     * default domain is "DefaultDomain" this gives
     * "DefaultDomain:service=javax.management.loading.MLet".
     */
    public static ObjectName getMletName(MBeanServer mbeanServer) throws Exception {
        String domain = mbeanServer.getDefaultDomain();
        String mletClass = "javax.management.loading.MLet";
        ObjectName mletName = new ObjectName(domain + ":service=" + mletClass);
        return mletName;
    }

    public static ObjectName getRmiConnectorName(MBeanServer mbeanServer) throws Exception {
        String domain = mbeanServer.getDefaultDomain();
        ObjectName objectName = new ObjectName(domain + ":service=" + "RmiConnectorServer");
        return objectName;
    }

    public static ObjectName getServiceControllerName(MBeanServer mbeanServer) throws Exception {
        String domain = mbeanServer.getDefaultDomain();
        ObjectName objectName = new ObjectName(domain + ":service=" + "ServiceController");
        return objectName;
    }

    public static ObjectName getAdminName(MBeanServer mbeanServer) throws Exception {
        String domain = mbeanServer.getDefaultDomain();
        ObjectName objectName = new ObjectName(domain + ":service=" + "Admin");
        return objectName;
    }

    /**
     * Only pairs the Admin ObjectName with a class name in a local ObjectInstance; nothing is
     * registered with or looked up on the server.
     */
    public static ObjectInstance getAdminInstance(MBeanServer mbeanServer) throws Exception {
        String className = "com.taldatia.hippo.framework.admin.Admin";
        ObjectName objectName = getAdminName(mbeanServer);
        ObjectInstance instance = new ObjectInstance(objectName, className);
        return instance;
    }

    public static ObjectName getLogServiceName(MBeanServer mbeanServer) throws Exception {
        String domain = mbeanServer.getDefaultDomain();
        String logClass = "com.taldatia.hippo.framework.logging.Log4jService";
        ObjectName logObjectName = new ObjectName(domain + ":service=" + logClass);
        return logObjectName;
    }

    /**
     * A service name with a ':' after its first character is taken as a complete ObjectName,
     * otherwise it becomes the service key under domainName. Example: "Log" in domain "D" gives
     * "D:service=Log", while "D2:type=X" is used unchanged; a ':' at index 0 fails the test, so
     * such a name is prefixed too.
     */
    public static ObjectName getServiceObjectName(String domainName, BService service)
            throws Exception {
        String objectName = null;
        if (service.getName().indexOf(':') > 0) {
            objectName = service.getName();
        } else {
            objectName = domainName + ":service=" + service.getName();
        }
        ObjectName serviceObjectName = new ObjectName(objectName);
        return serviceObjectName;
    }

    /**
     * Null key or value is ignored, and an already present property is kept, so a value given on
     * the command line wins over the one passed here.
     */
    public static void setSystemProperty(String key, String value) {
        if (key == null || value == null)
            return;
        if (System.getProperty(key) != null)
            return;
        System.setProperty(key, value);
    }

    /**
       Gets the directory of the code source the class was loaded from.
       */
    public static String getPathOfClass(Class _class) {
        // The code-source URL is turned into a URI path and cut just after the last '/', keeping
        // the slash: a jar at /opt/app/lib/x.jar gives /opt/app/lib/, and a classes directory URL
        // ending in '/' gives that directory itself.
        String path = URI.create(_class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
       Gets the real physic server address according to the given adress.
       */
    public static String getRealAddress(String address) {
        String addressTemp = address;
        if (address.compareToIgnoreCase("localhost") == 0
                || address.compareToIgnoreCase("127.0.0.1") == 0) {
            try {
                String hostname = System.getProperty("java.rmi.server.hostname");
                if (hostname != null) {
                    addressTemp = hostname;
                } else {
                    addressTemp = InetAddress.getLocalHost().getHostAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return addressTemp;
    }

    /**
       sort the vector in order of the method. if method is null or empty, it will sort in order of size.
       */
    public static Vector sort(Vector v, String methodName) {
        Vector result = new Vector();
        if (v == null)
            return v;
        // An empty or null method name falls back to "size". The result is a new Vector in
        // ascending order of each element's no-arg method result, and a null input is returned as
        // is.
        final String _methodName = (methodName == null || methodName.equals("")) ? "size" : methodName;
        Object[] objArray = v.toArray();
        Arrays.sort(objArray, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    try {
                        // Each comparison makes four reflective calls: it looks up and invokes the
                        // method on both elements, then calls compareTo(Object) on the first
                        // result. A missing method, a null result or any other failure is printed
                        // and rethrown as RuntimeException "noSuchMethod", which ends the sort.
                        // Example: Vectors of sizes 3, 1 and 2 come back ordered 1, 2, 3.
                        java.lang.reflect.Method method = o1.getClass().getMethod(_methodName, null);
                        Object obj1 = method.invoke(o1, null);
                        method = o2.getClass().getMethod(_methodName, null);
                        Object obj2 = method.invoke(o2, null);
                        Class[] parameterTypes = { Object.class };
                        method = obj1.getClass().getMethod("compareTo", parameterTypes);
                        Object[] argsArray = new Object[1];
                        argsArray[0] = obj2;
                        int compareResult = ((Integer) method.invoke(obj1, argsArray))
                                .intValue();
                        return compareResult;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        throw new RuntimeException("noSuchMethod");
                    }
                }
            });
        // Copies the sorted array into the new Vector, so the Vector passed in keeps its original
        // order.
        for (int i = 0; i < java.lang.reflect.Array.getLength(objArray); i++) {
            result.addElement(objArray[i]);
        }
        return result;
    }

    /**
     * Creates missing parent directories and an empty file when the path does not exist, and
     * leaves an existing file untouched. On any exception the trace is printed and null is
     * returned instead of the File.
     */
    public static File getFileByName(String fileName){
        File result = null;
        try {
            result = new File(fileName);
            if(result != null){
                if(result.getParentFile() != null && !result.getParentFile().exists()){
                  result.getParentFile().mkdirs();
                }
                if(!result.exists()){
                  result.createNewFile();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        } 
        return result;
    }

    /**
       Parses key=value pairs separated by ';', ',', tabs or line breaks.
       */
    public static Properties parseString(String strInfo) {
        // Null or empty input gives null, not an empty Properties.
        if (strInfo == null || strInfo.compareTo("") == 0)
            return null;
        Properties properties = new Properties();
        String blanks = ";,\t\n\r";
        String blankseq = blanks + "=";
        // With returnDelims true, separators and '=' come back as tokens. So a key token must be
        // followed by a "=" token, and lone separators or blank tokens in key position are
        // skipped.
        StringTokenizer st = new StringTokenizer(strInfo, blankseq, true);
        String key = null;
        String value = null;
        while (st.hasMoreTokens()) {
            // nextToken(delims) changes the tokenizer's delimiter set for later calls as well. The
            // key read therefore resets it to include '=', and the value read switches to a set
            // without '='.
            key = st.nextToken(blankseq);
            if (key.trim().equals("") || blanks.indexOf(key) >= 0) {
                continue;
            }
            // A key not followed by '=' prints the message and stops, returning the pairs parsed
            // so far. Example: "a=1;b;c=2" yields only a=1. A key that is the last token makes
            // this nextToken throw NoSuchElementException.
            if (!st.nextToken(blankseq).trim().equals("=")) {
                System.err.println("Could not parse properties string: " + strInfo);
                break;
            }
            value = "";
            if (st.hasMoreTokens())
                value = st.nextToken(blanks);
            // If a separator directly follows '=', that separator is the token read here and
            // becomes an empty value. Example: "a=;b=2" gives a="" and b="2".
            if (blanks.indexOf(value) >= 0)
                value = "";
            properties.setProperty(key.trim(), value.trim());
        }
        return properties;
    }

    /**
     * Writes "key=value;" plus a newline and eight tabs for each entry, in Hashtable enumeration
     * order. parseString treats ';', newline and tab as separators, so the output parses back as
     * long as no value contains one of them. Keys are cast to String, so any other key type throws
     * ClassCastException.
     */
    public static String propertysToString(Properties properties) {
        StringBuffer sb = new StringBuffer();
        Enumeration enums = properties.keys();
        while (enums.hasMoreElements()) {
            String key = (String) enums.nextElement();
            String value = properties.getProperty(key);
            sb.append(key + "=" + value + ";\n\t\t\t\t\t\t\t\t");
        }
        return sb.toString();
    }

    /**
     * Builds a <domain> root holding one <server> element per server, each with nested <service>
     * and <attribute> elements, followed by all <machine> elements. Optional attributes are
     * written only when non-null, and sequences are stored as decimal strings.
     */
    public static Document objectToXml(BDomain _bdomain) throws Exception {
        Document document = null;
        DocumentBuilderFactory factory;
        // Get a DocumentBuilder Factory
        factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Create a new empty document.
            document = builder.newDocument();
            Element domainElement = document.createElement("domain");
            domainElement.setAttribute("name", _bdomain.getName());
            document.appendChild(domainElement);

            Vector servers = _bdomain.getServers();
            // Returning here also leaves out every machine, because machines are appended only
            // after the server loop.
            if (servers == null)
                return document;
            for (int i = 0; i < servers.size(); i++) {
                BServer bserver = (BServer) servers.elementAt(i);
                Element serverElement = document.createElement("server");
                serverElement.setAttribute("name", bserver.getName());
                serverElement.setAttribute("address", bserver.getAddress());
                serverElement.setAttribute("port", bserver.getPort());
                serverElement.setAttribute("retryTimes", bserver.getRetryTimesStr());
                if (bserver.getIsRemoteStart() != null) {
                    serverElement.setAttribute("isRemoteStart", bserver.getIsRemoteStart());
                }
                if (bserver.getStartupType() != null) {
                    serverElement.setAttribute("startupType", bserver.getStartupType());
                }
                serverElement.setAttribute("sequence", "" + bserver.getSequence());
                if (bserver.getClasspath() != null)
                    serverElement.setAttribute("classpath", bserver.getClasspath());
                if (bserver.getArguments() != null)
                    serverElement.setAttribute("arguments", bserver.getArguments());
                if (bserver.getPolicyFile() != null)
                    serverElement.setAttribute("policyFile", bserver.getPolicyFile());

                if (bserver.getMachine() != null) {
                    // Only the machine's name is stored; xmlToObject resolves this machineRef back
                    // to a BMachine by name.
                    serverElement.setAttribute("machineRef", bserver.getMachine().getName());
                }
                domainElement.appendChild(serverElement);
                Vector services = bserver.getServices();
                if (services == null)
                    continue;
                for (int j = 0; j < services.size(); j++) {
                    BService bservice = (BService) services.elementAt(j);
                    Element serviceElement = document.createElement("service");
                    serviceElement.setAttribute("code", bservice.getCode());
                    serviceElement.setAttribute("name", bservice.getName());
                    if (bservice.getUrl() != null) {
                        serviceElement.setAttribute("url", bservice.getUrl());
                    }
                    serviceElement.setAttribute("sequence", "" + bservice.getSequence());
                    serverElement.appendChild(serviceElement);

                    Iterator attributes = bservice.getAttributes();
                    // break leaves the service loop, so when one service has a null attribute
                    // iterator, the services after it on the same server are not written.
                    if (attributes == null)
                        break;
                    while (attributes.hasNext()) {
                        Object key = attributes.next();
                        // Values are written through toString, so they come back from xmlToObject
                        // as Strings. Keys are cast to String.
                        String value = bservice.getAttribute(key).toString();
                        Element attributeElement = document.createElement("attribute");
                        attributeElement.setAttribute("name", (String) key);
                        attributeElement.appendChild(document.createTextNode(value));
                        serviceElement.appendChild(attributeElement);
                    }
                }
            }

            Vector machines = _bdomain.getMachines();
            if (machines == null)
                return document;
            for (int i = 0; i < machines.size(); i++) {
                BMachine bmachine = (BMachine) machines.elementAt(i);
                Element machineElement = document.createElement("machine");
                machineElement.setAttribute("name", bmachine.getName());
                machineElement.setAttribute("host", bmachine.getHost());
                machineElement.setAttribute("port", bmachine.getPort());
                domainElement.appendChild(machineElement);
            }
            return document;
        } catch (Exception ex) {
            // The trace is printed and the same exception is rethrown to the caller.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Only the first <domain> element is read; a document without one gives a
     * NullPointerException, which is printed and rethrown. getElementsByTagName matches
     * descendants at any depth, not just direct children.
     */
    public static BDomain xmlToObject(Document configuration) throws Exception {
        BDomain bdomain = new BDomain();
        try {
            NodeList domainNodes = configuration.getElementsByTagName("domain");
            Element domainElement = (Element) domainNodes.item(0);
            bdomain.setName(domainElement.getAttribute("name"));

            NodeList machineList = domainElement.getElementsByTagName("machine");
            for (int i = 0; i < machineList.getLength(); i++) {
                Element machineElement = (Element) machineList.item(i);
                BMachine bmachine = new BMachine();
                bmachine.setName(machineElement.getAttribute("name"));

                String host = machineElement.getAttribute("host");
                // Host and address values of the form "${key}" are replaced from system.properties
                // through findPropertyValue.
                bmachine.setHost(AdminUtil.findPropertyValue(host));
                bmachine.setPort(machineElement.getAttribute("port"));

                bmachine.setDomain(bdomain);
                bdomain.addMachine(bmachine);
            }

            NodeList serverNodes = domainElement.getElementsByTagName("server");
            for (int i = 0; i < serverNodes.getLength(); i++) {
                Element serverElement = (Element) serverNodes.item(i);
                BServer bserver = new BServer();

                bserver.setName(serverElement.getAttribute("name"));
                String address = serverElement.getAttribute("address");
                bserver.setAddress(AdminUtil.findPropertyValue(address));
                bserver.setPort(serverElement.getAttribute("port"));

                String strTemp;
                // DOM getAttribute returns "" for an absent attribute, so an empty string means
                // "not given" and the BServer defaults stay. Example: with no retryTimes
                // attribute, the retry count stays "20".
                if (!(strTemp = serverElement.getAttribute("retryTimes")).equals("")) {
                    bserver.setRetryTimesStr(strTemp);
                }
                if (!(strTemp = serverElement.getAttribute("isRemoteStart")).equals("")) {
                    bserver.setIsRemoteStart(strTemp);
                }
                if (!(strTemp = serverElement.getAttribute("startupType")).equals("")) {
                    bserver.setStartupType(strTemp);
                }
                if (!(strTemp = serverElement.getAttribute("sequence")).equals("")) {
                    // A non-numeric sequence throws NumberFormatException, which aborts the whole
                    // parse rather than just this server.
                    bserver.setSequence(new Integer(strTemp).intValue());
                }
                if (!(strTemp = serverElement.getAttribute("classpath")).equals("")) {
                    bserver.setClasspath(strTemp);
                }
                if (!(strTemp = serverElement.getAttribute("arguments")).equals("")) {
                    bserver.setArguments(strTemp);
                }
                if (!(strTemp = serverElement.getAttribute("policyFile")).equals("")) {
                    bserver.setPolicyFile(strTemp);
                }
                // Links the server to the first machine with the same name, in both directions. An
                // unknown reference only prints a message and leaves the server without a machine.
                if (!(strTemp = serverElement.getAttribute("machineRef")).equals("")) {
                    boolean b = false;
                    Vector machines = bdomain.getMachines();
                    if (machines != null) {
                        for (Iterator iter = machines.iterator(); iter.hasNext();) {
                            BMachine bmachine = (BMachine) iter.next();
                            if (strTemp.equals(bmachine.getName())) {
                                bserver.setMachine(bmachine);
                                bmachine.addServer(bserver);
                                b = true;
                                break;
                            }
                        }
                    }
                    if (!b)
                        System.out.println("the attached machine of server " + bserver.getName()
                                           + " don't exist");
                }

                NodeList serviceNodes = serverElement.getElementsByTagName("service");
                for (int j = 0; j < serviceNodes.getLength(); j++) {
                    Element serviceElement = (Element) serviceNodes.item(j);
                    BService bservice = new BService();

                    bservice.setCode(serviceElement.getAttribute("code"));
                    bservice.setName(serviceElement.getAttribute("name"));
                    //添加了判断条件之后，相关配置xml就不用自行加上url属性条目了
                    if(!serviceElement.getAttribute("url").equals("")){
                        bservice.setUrl(serviceElement.getAttribute("url"));
                    }
                    if (!serviceElement.getAttribute("sequence").equals(""))
                        bservice.setSequence(new Integer(serviceElement.getAttribute("sequence"))
                                             .intValue());

                    NodeList attributeNodes = serviceElement.getElementsByTagName("attribute");
                    for (int k = 0; k < attributeNodes.getLength(); k++) {
                        Element attributeElement = (Element) attributeNodes.item(k);
                        String key = attributeElement.getAttribute("name");
                        // An <attribute> with no child node gives ""; only the first child node's
                        // value is read.
                        String value = attributeElement.getFirstChild() == null ? ""
                                : attributeElement.getFirstChild().getNodeValue();
                        bservice.setAttribute(key, value);
                    }

                    // Back-references are set as each object is added, so every service knows its
                    // server and every server its domain.
                    bservice.setServer(bserver);
                    bserver.addService(bservice);
                }
                bserver.setDomain(bdomain);
                bdomain.addServer(bserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return bdomain;
    }

    public static JMXServiceURL createServiceURL(String host, int port) throws Exception {
        return new JMXServiceURL("jmxmp", host, port);
    }

    /**
     * Shared cache, left null until the first successful load.
     */
    public static Configuration propertyConfiguraton = null;
    public static Configuration getPropertyConfiguration() {
        // A failed load prints the trace and leaves the field null, so every later call tries to
        // load the file again. The null check is not synchronized, so concurrent first calls may
        // each load the file.
        if(propertyConfiguraton == null){
            try {
                propertyConfiguraton = new PropertiesConfiguration("system.properties");
            } catch (ConfigurationException e) {
                e.printStackTrace();
            }
        }
        return propertyConfiguraton;
    }
    
    public static String findPropertyValue(String key) {
        if (key == null) {
            return null;
        }

        Pattern pattern = Pattern.compile("\\$\\{(.*)\\}");
        Matcher matcher = pattern.matcher(key);
        if (matcher.find()) {
            String k = matcher.group(1);
            if(getPropertyConfiguration() != null){
                String v = getPropertyConfiguration().getString(k);
                if (v != null) {
                    return v;
                }
            }
        }
        return key;
    }
    
}
