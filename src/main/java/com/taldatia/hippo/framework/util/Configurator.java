/*
 * Parses a configuration XML and returns the server element matching a domain name and a server
 * name, or null when none matches. In single mode the document's root element is returned instead.
 * The URL form opens the stream, delegates to the stream form, and closes the stream.
 */
package com.taldatia.hippo.framework.util;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the configuration of one server from a system file:
 * &lt;domain name&gt; elements holding &lt;server name host port&gt; elements.
 */
public class Configurator
{
    public static Element loadByServerName(URL url, String domainName, String serverName)
            throws Exception
    {
        InputStream in = url.openStream();
        try {
            return loadByServerName(in, domainName, serverName, false);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
    }

    /**
     * @param single true when the stream holds a lone server element
     */
    public static Element loadByServerName(InputStream in, String domainName,
            String serverName, boolean single) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        if (single) {
            // In single mode the domain and server names are ignored.
            return doc.getDocumentElement();
        }
        NodeList domains = doc.getElementsByTagName("domain");
        for (int i = 0; i < domains.getLength(); i++) {
            Element domain = (Element) domains.item(i);
            // domainName must not be null, since equals is called on it; domains with another name
            // are skipped.
            if (!domainName.equals(domain.getAttribute("name"))) {
                continue;
            }
            // Servers at any depth under the domain are searched, and the first match in document
            // order is returned.
            NodeList servers = domain.getElementsByTagName("server");
            for (int j = 0; j < servers.getLength(); j++) {
                Element server = (Element) servers.item(j);
                if (serverName.equals(server.getAttribute("name"))) {
                    return server;
                }
            }
        }
        return null;
    }
}
