// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object of the ad hoc protocol that is written to and read from XML.
 */
public interface XMLSerializable {

    /**
     * @param doc the document
     * @param locale the locale of the client
     * @return the element of this object
     */
    Element getXMLElement( Document doc, Locale locale );

    /**
     * @param element an element written by {@link #getXMLElement(Document, Locale)}
     */
    void readXMLElement( Element element );
}
