// Stand-in for the platform's HTML editor kit, written from the program's calls; not the maker's code.
package com.inet.html;

import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit of the HTML editor, based on Swing's HTML editor kit.
 */
public class InetHtmlEditorKit extends HTMLEditorKit {

    /**
     * How the editor draws its controls.
     */
    public enum RENDER_MODE {
        os_native, os_native_rounded, flat
    }

    private static volatile RENDER_MODE renderingMode = RENDER_MODE.os_native;

    private static final ViewFactory FACTORY = new InetHtmlFactory();

    /**
     * @param mode how all editors draw their controls
     */
    public static void setRenderingMode( RENDER_MODE mode ) {
        renderingMode = mode;
    }

    @Override
    public Document createDefaultDocument() {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setParser( getParser() );
        return doc;
    }

    @Override
    public ViewFactory getViewFactory() {
        return FACTORY;
    }
}
