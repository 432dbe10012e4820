/*
 * Wraps another Swing Document so that text passed to insertString loses every character listed in
 * the forbidden set before it reaches the wrapped document. Every other Document method hands its
 * call unchanged to the wrapped document, so listeners, properties, positions and root elements
 * all belong to that document. Only insertions made through this wrapper are filtered; text put
 * directly into the wrapped document is not checked.
 */
package com.inet.helpdesk.db;

import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * A document that leaves out the forbidden characters of what is typed or pasted and hands all else on to
 * another document.
 */
public class FilterDocument implements Document {

    private final Document document;
    /**
     * May be null, in which case insertString passes text on unchanged.
     */
    private final char[] forbiddenChars;

    /**
     * @param document the document that holds the text
     * @param forbiddenChars the characters that are left out
     */
    public FilterDocument( Document document, char[] forbiddenChars ) {
        this.document = document;
        this.forbiddenChars = forbiddenChars;
    }

    @Override
    public void insertString( int offset, String str, AttributeSet a ) throws BadLocationException {
        // Filtering is skipped when either the string or the forbidden set is null; the string is
        // then handed on as it came.
        if( str != null && forbiddenChars != null ) {
            StringBuilder buf = new StringBuilder( str.length() );
            for( int i = 0; i < str.length(); i++ ) {
                char c = str.charAt( i );
                boolean forbidden = false;
                for( char f : forbiddenChars ) {
                    // Each character is compared with the whole forbidden set, without stopping
                    // early, so duplicates in the array change nothing. Example: with forbidden
                    // {';', '|'}, inserting "a;b|c" hands "abc" to the wrapped document.
                    forbidden |= c == f;
                }
                if( !forbidden ) {
                    buf.append( c );
                }
            }
            str = buf.toString();
        }
        // The offset is passed on as given; it refers to the wrapped document's text, while the
        // filtered string may be shorter than the one typed or pasted.
        document.insertString( offset, str, a );
    }

    @Override
    public int getLength() {
        return document.getLength();
    }

    @Override
    public void addDocumentListener( DocumentListener listener ) {
        document.addDocumentListener( listener );
    }

    @Override
    public void removeDocumentListener( DocumentListener listener ) {
        document.removeDocumentListener( listener );
    }

    @Override
    public void addUndoableEditListener( UndoableEditListener listener ) {
        document.addUndoableEditListener( listener );
    }

    @Override
    public void removeUndoableEditListener( UndoableEditListener listener ) {
        document.removeUndoableEditListener( listener );
    }

    @Override
    public Object getProperty( Object key ) {
        return document.getProperty( key );
    }

    @Override
    public void putProperty( Object key, Object value ) {
        document.putProperty( key, value );
    }

    @Override
    public void remove( int offs, int len ) throws BadLocationException {
        // Removal is not filtered, since it cannot add a forbidden character.
        document.remove( offs, len );
    }

    @Override
    public String getText( int offset, int length ) throws BadLocationException {
        return document.getText( offset, length );
    }

    @Override
    public void getText( int offset, int length, Segment txt ) throws BadLocationException {
        document.getText( offset, length, txt );
    }

    @Override
    public Position getStartPosition() {
        return document.getStartPosition();
    }

    @Override
    public Position getEndPosition() {
        return document.getEndPosition();
    }

    @Override
    public Position createPosition( int offs ) throws BadLocationException {
        return document.createPosition( offs );
    }

    @Override
    public Element[] getRootElements() {
        return document.getRootElements();
    }

    @Override
    public Element getDefaultRootElement() {
        return document.getDefaultRootElement();
    }

    @Override
    public void render( Runnable r ) {
        document.render( r );
    }
}
