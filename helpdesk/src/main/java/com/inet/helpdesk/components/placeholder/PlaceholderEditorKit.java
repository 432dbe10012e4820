/*
 * Renders documents as HTML, but creates their views through one placeholder-aware factory built
 * from the shared field-name-to-label properties.
 */
package com.inet.helpdesk.components.placeholder;

import com.inet.html.InetHtmlEditorKit;

import java.util.Properties;

import javax.swing.text.ViewFactory;

/**
 * Editor Kit for the placeholder.
 */
public class PlaceholderEditorKit extends InetHtmlEditorKit {
    private final ViewFactory viewFactory;

    /**
     * The properties object is kept by reference, not copied, so labels added later still appear.
     */
    PlaceholderEditorKit(final Properties displayValues) {
        viewFactory = new PlaceholderFactory(displayValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewFactory getViewFactory(){
        return viewFactory;
    }
}
