/*
 * Parses the configuration file into a DOM once in start, and later changes are applied to that
 * DOM. getConfig instead reads the file afresh through Configurator, so it sees whatever
 * postNotification last saved. postNotification finds the service element by server name and
 * ObjectName, updates or adds the attribute element, and rewrites the whole file. start must run
 * before postNotification.
 */
package com.taldatia.hippo.framework.admin;

import com.taldatia.hippo.framework.jmx.RemoteChangeNotification;
import com.taldatia.hippo.framework.util.Configurator;

import java.io.File;

import javax.management.Notification;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
   Keeps the system configuration file: hands out the configuration of a server
   and saves the attribute changes that the servers report.
   */
public class ConfigurationHelper {
    private File cfgFile;
    private Document document;

    public ConfigurationHelper(String cfgFile) {
        this.cfgFile = new File(cfgFile);
    }

    public void start() throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfgFile);
    }

    public Element getConfig(String domainName, String serverName) {
        try {
            // Any failure is printed and reported as null, the same result as when no server
            // matches.
            return Configurator.loadByServerName(cfgFile.toURL(), domainName, serverName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
       Writes the new value of a RemoteChangeNotification into the attribute
       of that service of that server, and saves the file.
       */
    public synchronized void postNotification(Notification notif) {
        // Notifications of any other type are ignored.
        if (!(notif instanceof RemoteChangeNotification)) {
            return;
        }
        RemoteChangeNotification change = (RemoteChangeNotification) notif;
        try {
            Element service = findService(change.getAgent(), new ObjectName(change.getObjectName()));
            if (service == null) {
                return;
            }
            Element attribute = null;
            NodeList attributes = service.getElementsByTagName("attribute");
            // The search covers attribute elements at any depth under the service; if several
            // carry the name, the last one found is the one updated.
            for (int i = 0; i < attributes.getLength(); i++) {
                if (((Element) attributes.item(i)).getAttribute("name").equals(change.getAttributeName())) {
                    attribute = (Element) attributes.item(i);
                }
            }
            if (attribute == null) {
                attribute = document.createElement("attribute");
                attribute.setAttribute("name", change.getAttributeName());
                service.appendChild(attribute);
            }
            // The value is stored as text through String.valueOf, so a null new value is written
            // as the text "null".
            attribute.setTextContent(String.valueOf(change.getNewValue()));
            TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(document), new StreamResult(cfgFile));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Names are compared as ObjectNames, so key order does not matter: "d:type=a,name=b" matches
     * "d:name=b,type=a". A service element with a malformed name throws, which ends the search.
     */
    private Element findService(String serverName, ObjectName serviceName) throws Exception {
        NodeList servers = document.getElementsByTagName("server");
        for (int i = 0; i < servers.getLength(); i++) {
            Element server = (Element) servers.item(i);
            if (!server.getAttribute("name").equals(serverName)) {
                continue;
            }
            NodeList services = server.getElementsByTagName("service");
            for (int j = 0; j < services.getLength(); j++) {
                Element service = (Element) services.item(j);
                if (serviceName.equals(new ObjectName(service.getAttribute("name")))) {
                    return service;
                }
            }
        }
        return null;
    }
}
