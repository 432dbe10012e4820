/*
 * Maps help target names to help file names, read once from the helpDeskMap.xml resource next to
 * this class. The first call of getHelpFileForTarget creates the single instance. Its constructor
 * parses the XML into a target-to-url table, and later calls reuse that table. A target with no
 * entry falls back to a file name built from the target itself.
 */
package com.inet.helpdesk.help;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Mapping der Hilfe-Targets auf die Hilfedateien
 */
public class HelpFileMapping {

    /**
     * Filled only by the constructor. Keys are non-empty target attributes and values are
     * non-empty url attributes; a repeated target keeps the url of its last mapID element, because
     * put overwrites.
     */
    private Map<String, String> targetMap = new HashMap<String, String>();
    /**
     * Stays null until the first lookup; it is created under the class lock in
     * getHelpFileForTarget.
     */
    private static HelpFileMapping instance = null;

    private HelpFileMapping() {
        targetMap.clear();
        // Resolved relative to this class's package. A missing resource gives null, which leaves
        // the map empty, so every lookup then uses the fallback name.
        InputStream stream = this.getClass().getResourceAsStream("helpDeskMap.xml");
        try {
            if (stream != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or load external DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(stream);
                Element root = doc.getDocumentElement();
                // Returning here still runs the finally block, so the stream is closed.
                if (root == null) {
                    return;
                }
                // Only a root element named map is read; any other root leaves the table empty.
                // getElementsByTagName searches all descendants, so mapID elements are found at
                // any depth.
                if ("map".equals(root.getTagName())) {
                    NodeList elementsByTagName = root.getElementsByTagName("mapID");
                    if (elementsByTagName != null) {
                        for (int i=0; i<elementsByTagName.getLength(); i++) {
                            Node item = elementsByTagName.item(i);
                            NamedNodeMap attributes = item.getAttributes();
                            if (attributes != null && attributes.getLength() > 0) {
                                String target = null;
                                String url = null;
                                Node targetNode = attributes.getNamedItem("target");
                                Node urlNode = attributes.getNamedItem("url");
                                if (targetNode != null) {
                                    target = targetNode.getNodeValue();
                                }
                                if (urlNode != null) {
                                    url = urlNode.getNodeValue();
                                }
                                // An element missing either attribute, or with an empty value, is
                                // skipped rather than mapped to an empty name.
                                if (target != null && target.length() > 0 && url != null && url.length() > 0) {
                                    targetMap.put(target, url);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
             // A checked parse or read error only prints the trace: entries added before it stay
             // in the map and the instance is still created.
             e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Example: target Ticket_Edit with no entry gives ticket_edit.html. Locale.ROOT keeps the
     * lowercasing the same whatever the user's default locale is.
     */
    private String getUrl(String target) {
        String url = targetMap.get(target);
        if (url != null) {
            return url;
        } else {
            return target.toLowerCase(Locale.ROOT)+".html";
        }
    }

    /**
     * The synchronized lock makes concurrent first callers create only one instance. Because a
     * checked parse failure still yields an instance, the resource is not read again once
     * construction has returned.
     */
    public static synchronized String getHelpFileForTarget(String target) {
        if (instance == null) {
            instance = new HelpFileMapping();
        }
        return instance.getUrl(target);
    }

}
