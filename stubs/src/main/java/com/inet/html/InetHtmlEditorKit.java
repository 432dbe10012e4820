// Stand-in for the platform's HTML editor kit, written from the program's calls; not the maker's code.
package com.inet.html;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;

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
    public void write( Writer out, Document doc, int pos, int len ) throws IOException, BadLocationException {
        new HTMLWriter( out, (HTMLDocument)doc, pos, len ) {
            @Override
            protected void writeAttributes( AttributeSet attr ) throws IOException {
                super.writeAttributes( attr );
                // the program's placeholder element is empty, and its readers look for <placeholder name="…"/>
                if( "placeholder".equals( attr.getAttribute( StyleConstants.NameAttribute ) ) ) {
                    write( '/' );
                }
            }
        }.write();
    }

    @Override
    protected void createInputAttributes( Element element, MutableAttributeSet set ) {
        super.createInputAttributes( element, set );
        if( set.getAttribute( StyleConstants.NameAttribute ) instanceof String ) {
            // text typed after an element that HTML does not know (see InetHtmlDocument.createLeafElement) is content
            set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        }
    }

    @Override
    public ViewFactory getViewFactory() {
        return FACTORY;
    }
}
