// Stand-in for the platform's HTML document, written from the program's calls; not the maker's code.
package com.inet.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The HTML document of the editor, a Swing HTML document with named properties.
 */
public class InetHtmlDocument extends HTMLDocument {

    /** Property: the {@link InetHtmlConfiguration}. */
    public static final String PROPERTY_CONFIGURATION = "inet.configuration";
    /** Property: styles that are kept when the document is written. */
    public static final String PROPERTY_PERSISTENT_STYLES = "inet.persistentStyles";
    /** Property: drop styles the editor does not know. */
    public static final String PROPERTY_DROP_UNKNOWN_STYLES = "inet.dropUnknownStyles";
    /** Property: the style class of new paragraphs. */
    public static final String PROPERTY_DEFAULT_STYLE_CLASS = "inet.defaultStyleClass";
    /** Property: spaces to indent with when writing. */
    public static final String PROPERTY_INDENT_SPACE = "inet.indentSpace";
    /** Property: write the element hierarchy. */
    public static final String PROPERTY_WRITE_HIERARCHY = "inet.writeHierarchy";

    /**
     * @param key the property's name
     * @param value the value
     */
    public void setDocumentProperty( String key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Creates an empty document that can read HTML.
     */
    public InetHtmlDocument() {
        setParser( new ParserDelegator() );
    }

    @Override
    protected Element createLeafElement( Element parent, AttributeSet a, int p0, int p1 ) {
        Object name = a.getAttribute( StyleConstants.NameAttribute );
        if( name instanceof HTML.UnknownTag ) {
            // the editor's views know an element that HTML does not, such as the program's placeholder, by its name as text
            SimpleAttributeSet named = new SimpleAttributeSet( a );
            named.addAttribute( StyleConstants.NameAttribute, name.toString() );
            a = named;
        }
        return super.createLeafElement( parent, a, p0, p1 );
    }

    /**
     * Reads HTML into the document.
     * @param in the HTML
     * @param pos where to insert it
     * @throws IOException if reading fails
     * @throws BadLocationException if the position is outside the document
     */
    public void parse( Reader in, int pos ) throws IOException, BadLocationException {
        new HTMLEditorKit().read( in, this, pos );
    }

    /**
     * Inserts HTML.
     * @param html the HTML
     * @param pos where to insert it
     * @throws IllegalArgumentException if the position is outside the document
     */
    public void insertHTML( String html, int pos ) {
        // Swing's reader inserts only into the body, which starts after the head: offset 0 means the body's start
        pos = Math.max( pos, getElement( getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY ).getStartOffset() );
        if( !html.matches( "(?is).*<(html|body)[\\s>].*" ) ) {
            // Swing's parser drops an empty unknown tag (the program's <placeholder name="…"/>) outside a body: a fragment gets one
            html = "<body>" + html;
        }
        try {
            parse( new StringReader( html ), pos );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        } catch( BadLocationException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Replaces a range with HTML.
     * @param html the HTML
     * @param start the start of the range
     * @param end the end of the range
     * @throws IllegalArgumentException if the range is outside the document
     */
    public void pasteHTML( String html, int start, int end ) {
        pasteHTML( html, start, end, null );
    }

    /**
     * Replaces a range with HTML.
     * @param html the HTML
     * @param start the start of the range
     * @param end the end of the range
     * @param defaultStyleClass the style class of new paragraphs, may be null
     * @throws IllegalArgumentException if the range is outside the document
     */
    public void pasteHTML( String html, int start, int end, String defaultStyleClass ) {
        if( end > start ) {
            try {
                remove( start, end - start );
            } catch( BadLocationException e ) {
                throw new IllegalArgumentException( e );
            }
        }
        if( defaultStyleClass != null ) {
            html = html.replaceAll( "(?i)<p>", "<p class=\"" + defaultStyleClass + "\">" );
        }
        insertHTML( html, start );
    }
}
