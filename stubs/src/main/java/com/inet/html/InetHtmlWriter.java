// Stand-in for the platform's HTML writer, written from the program's calls; not the maker's code.
package com.inet.html;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * Writes an element of an HTML document, with its children, as HTML text.
 */
public class InetHtmlWriter {

    /**
     * Changes attribute values while writing.
     */
    public interface AttributeFilter {

        /**
         * @param elementName the element's name
         * @param key the attribute
         * @param value the value
         * @param elementAttributes all attributes of the element
         * @param element the element
         * @return the value to write, null to leave the attribute out
         */
        default Object filterAttributeValue( Object elementName, Object key, Object value, AttributeSet elementAttributes, Element element ) {
            return value;
        }
    }

    private static final Pattern BODY = Pattern.compile( "(?is)<body[^>]*>(.*)</body>" );
    private static final Pattern EMPTY_BLOCK = Pattern.compile( "(?i)(<(?:p|div)(?:\\s[^>]*)?>)\\s*(</(?:p|div)>)" );
    private static final Pattern STYLE_SPAN = Pattern.compile( "(?is)<span\\s+style=\"[^\"]*\">(.*?)</span>" );

    private final Writer out;
    private final Element element;
    private final List<AttributeFilter> filters = new ArrayList<>();
    private boolean inlineMode;
    private boolean allowStyleSpan = true;
    private String emptyBlockFiller;
    private boolean writeSelectedElementOnly;

    /**
     * @param out the target
     * @param element the element to write
     */
    public InetHtmlWriter( Writer out, Element element ) {
        this.out = out;
        this.element = element;
    }

    /**
     * @param filter changes attribute values while writing
     */
    public void registerAttributeFilter( AttributeFilter filter ) {
        filters.add( filter );
    }

    /**
     * @param inlineMode true to write styles onto the elements
     */
    public void setInlineMode( boolean inlineMode ) {
        this.inlineMode = inlineMode;
    }

    /**
     * @param allowStyleSpan false to drop span elements that only carry styles
     */
    public void setAllowStyleSpan( boolean allowStyleSpan ) {
        this.allowStyleSpan = allowStyleSpan;
    }

    /**
     * @param emptyBlockFiller the text written into empty paragraphs, for example "&lt;br&gt;"
     */
    public void setEmptyBlockFiller( String emptyBlockFiller ) {
        this.emptyBlockFiller = emptyBlockFiller;
    }

    /**
     * @param writeSelectedElementOnly true to write only the content of the element, without the document around it
     */
    public void setWriteSelectedElementOnly( boolean writeSelectedElementOnly ) {
        this.writeSelectedElementOnly = writeSelectedElementOnly;
    }

    /**
     * Writes the element.
     * @throws IOException if writing fails
     * @throws BadLocationException if the element is outside its document
     */
    public void write() throws IOException, BadLocationException {
        HTMLDocument doc = (HTMLDocument)element.getDocument();
        int start = element.getStartOffset();
        StringWriter buffer = new StringWriter();
        new HTMLWriter( buffer, doc, start, Math.min( element.getEndOffset(), doc.getLength() ) - start ) {
            @Override
            protected void writeAttributes( AttributeSet attr ) throws IOException {
                if( filters.isEmpty() ) {
                    super.writeAttributes( attr );
                    return;
                }
                SimpleAttributeSet filtered = new SimpleAttributeSet();
                Object name = attr.getAttribute( StyleConstants.NameAttribute );
                for( Enumeration<?> names = attr.getAttributeNames(); names.hasMoreElements(); ) {
                    Object key = names.nextElement();
                    Object value = attr.getAttribute( key );
                    for( AttributeFilter filter : filters ) {
                        value = value == null ? null : filter.filterAttributeValue( name, key, value, attr, element );
                    }
                    if( value != null ) {
                        filtered.addAttribute( key, value );
                    }
                }
                super.writeAttributes( filtered );
            }
        }.write();
        String html = buffer.toString();
        if( writeSelectedElementOnly ) {
            Matcher m = BODY.matcher( html );
            if( m.find() ) {
                html = m.group( 1 ).trim();
            }
        }
        if( emptyBlockFiller != null ) {
            html = EMPTY_BLOCK.matcher( html ).replaceAll( "$1" + Matcher.quoteReplacement( emptyBlockFiller ) + "$2" );
        }
        if( !allowStyleSpan ) {
            html = STYLE_SPAN.matcher( html ).replaceAll( "$1" );
        }
        out.write( html );
        out.flush();
    }
}
