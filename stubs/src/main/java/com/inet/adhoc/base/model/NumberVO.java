// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A number value, e.g. the id of a report.
 */
public class NumberVO extends VO {

    private Number value;

    NumberVO() {
    }

    /**
     * @param value the number
     */
    public NumberVO( Number value ) {
        this.value = value;
    }

    /**
     * @return the number
     */
    public Number getValue() {
        return value;
    }

    @Override
    protected void write( Element el, Document doc, Locale locale ) {
        if( value != null ) {
            el.setAttribute( "value", value.toString() );
        }
    }

    @Override
    public void readXMLElement( Element element ) {
        String v = element.getAttribute( "value" );
        value = v.isEmpty() ? null : v.contains( "." ) ? (Number)Double.valueOf( v ) : (Number)Long.valueOf( v );
        if( value instanceof Long && value.longValue() == value.intValue() ) {
            value = Integer.valueOf( value.intValue() );
        }
    }
}
