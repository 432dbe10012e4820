/*
 * Maps a target string to a help page URL using the mapID entries of helpDeskMap.xml, which is
 * read from the class's package on the classpath. getHelpFileForTarget creates one shared instance
 * on first use and looks the target up under synchronization. A missing or unparsable file leaves
 * the map empty, so every target then falls back to a lowercased name with ".html".
 */
package com.inet.helpdesk.help;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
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
 * Mapping einer Target ID auf eine Hilfe-URL.
 * Die Zuordnung erfolgt anhand der helpDeskMap.xml Datei.
 */
public class HelpFileMapping {

    /**
     * Maps target attribute to url attribute; a later mapID with the same target replaces an
     * earlier one.
     */
    private Map<String, String> targetMap = new HashMap<>();

    /**
     * Created once and never reloaded, even when loading left the map empty.
     */
    private static HelpFileMapping instance;

    /**
     * Laedt die Zuordnungen aus der helpDeskMap.xml.
     */
    @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "Only local help resources are loaded.")
    HelpFileMapping()
    {
        targetMap.clear();
        // A relative resource name resolves against this class's package.
        InputStream is = getClass().getResourceAsStream("helpDeskMap.xml");
        try {
            // With no resource the map stays empty, and the finally block still runs.
            if (is == null) {
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(is);
            Element element = document.getDocumentElement();
            if (element == null) {
                return;
            }
            
            // Only a root element named map is read. getElementsByTagName also finds mapID
            // elements nested at any depth.
            if("map".equals(element.getTagName())) {
                NodeList list = element.getElementsByTagName("mapID");
                if(list != null) {
                    for(int i=0;i<list.getLength();i++) {
                        Node node = list.item(i);
                        NamedNodeMap attributes = node.getAttributes();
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
                            // Entries whose target or url is missing or empty are skipped.
                            if (target != null && target.length() > 0 && url != null && url.length() > 0) {
                                targetMap.put(target, url);
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Parse failures are only printed; parse runs before any entry is stored, so the map
            // stays empty.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed whether or not parsing succeeded, and a failing close is
            // ignored.
            if(is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @param target
     * @return Liefert die zur uebergebenen Zielbeschreibung passende URL.
     */
    private String getUrl(String target)
    {
    	String url = targetMap.get(target);
        if (url != null) {
            return url;
        }
        // Fallback when no mapping exists: "UserLogin" gives "userlogin.html", in any default
        // locale. A null target throws NullPointerException here.
        return target.toLowerCase(Locale.ROOT) + ".html";
    }

    /**
     * Liefert die Hilfe-Seite zum uebergebenen Zieltext.
     * 
     * @param target zu suchender Zieltext.
     * @return anzuzeigende Seite.
     */
    public static synchronized String getHelpFileForTarget(String target) {
        
        // Synchronization ensures only one instance is created even when several threads call this
        // at once.
        if(instance == null) {
            instance = new HelpFileMapping();
        }
        return instance.getUrl(target);
    }
}
