// Stand-in for the platform's text view of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.views;

import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * Shows the text content of an element.
 */
public class ContentView extends LabelView {

    /**
     * @param elem the element
     */
    public ContentView( Element elem ) {
        super( elem );
    }

    /**
     * @return the text that the view shows for its element, by default the element's text
     * @throws BadLocationException if the element is outside its document
     */
    protected Segment getSegment() throws BadLocationException {
        return super.getText( getStartOffset(), getEndOffset() );
    }

    @Override
    public Segment getText( int p0, int p1 ) {
        if( p0 != getStartOffset() || p1 != getEndOffset() ) {
            return super.getText( p0, p1 );
        }
        try {
            return getSegment();
        } catch( BadLocationException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        // a shown text longer than the element's ends at the element's end
        return super.modelToView( Math.min( pos, getEndOffset() ), a, b );
    }
}
