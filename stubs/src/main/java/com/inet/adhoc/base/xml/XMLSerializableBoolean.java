// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A boolean value of the ad hoc protocol.
 */
public class XMLSerializableBoolean implements XMLSerializable {

    private boolean value;

    /**
     * Creates a false value, to be read.
     */
    public XMLSerializableBoolean() {
    }

    /**
     * @param value the value
     */
    public XMLSerializableBoolean( boolean value ) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public boolean getValue() {
        return value;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "Boolean" );
        el.setAttribute( "value", Boolean.toString( value ) );
        return el;
    }

    @Override
    public void readXMLElement( Element element ) {
        value = Boolean.parseBoolean( element.getAttribute( "value" ) );
    }
}
