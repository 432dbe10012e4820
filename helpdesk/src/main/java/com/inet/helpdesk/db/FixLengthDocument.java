package com.inet.helpdesk.db;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that takes no more than a fixed count of characters; what goes beyond is cut off.
 */
public class FixLengthDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    private final int maxLength;

    /**
     * @param maxLength the most characters the document takes, 0 or less for no limit
     */
    public FixLengthDocument( int maxLength ) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
        if( str != null && maxLength > 0 ) {
            int room = maxLength - getLength();
            if( room <= 0 ) {
                return;
            }
            if( str.length() > room ) {
                str = str.substring( 0, room );
            }
        }
        super.insertString( offs, str, a );
    }
}
