// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A string value of the ad hoc protocol.
 */
public class XMLSerializableString implements XMLSerializable {

    private String value;

    /**
     * Creates an empty value, to be read.
     */
    public XMLSerializableString() {
    }

    /**
     * @param value the value
     */
    public XMLSerializableString( String value ) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "String" );
        if( value != null ) {
            el.setAttribute( "value", value );
        }
        return el;
    }

    @Override
    public void readXMLElement( Element element ) {
        value = element.hasAttribute( "value" ) ? element.getAttribute( "value" ) : null;
    }

    @Override
    public String toString() {
        return value;
    }
}
