/*
 * Builds views for HTML elements. Placeholder elements get a view that shows a label taken from
 * the supplied properties, and every other element is left to the inherited HTML factory.
 */
package com.inet.helpdesk.components.placeholder;

import com.inet.html.InetHtmlFactory;

import java.util.Properties;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * View factory for placeholders.
 */
public class PlaceholderFactory extends InetHtmlFactory implements ViewFactory {

    private Properties displayValues;

    PlaceholderFactory(Properties displayValues) {
        this.displayValues = displayValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View create( Element elem ) {
        Object tag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        // Only a String element name equal to placeholder, ignoring case, matches here; names of
        // other types or values fall through to the superclass.
        if( tag instanceof String && "placeholder".equalsIgnoreCase((String)tag) ){
            return new PlaceholderView(elem, displayValues);
        }
        return super.create( elem );
    }
}
