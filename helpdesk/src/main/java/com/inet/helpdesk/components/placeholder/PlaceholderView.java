/*
 * Draws a placeholder element as its label in braces instead of document text, and maps positions
 * so the whole placeholder behaves as one unit. getText builds the label, getSegment hands it to
 * rendering, and the two mapping methods snap positions to the element's edges.
 */
package com.inet.helpdesk.components.placeholder;

import com.inet.html.css.HTML;
import com.inet.html.views.ContentView;

import java.awt.Shape;
import java.util.Properties;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * A placeholder view.
 */
public class PlaceholderView extends ContentView {

    private Properties displayValues;

    /**
     * @param elem the view for the element.
     * @param displayValues the display values, the key is the field name of the tag attribute "name".
     */
    public PlaceholderView(Element elem, Properties displayValues) {
        super(elem);
        this.displayValues = displayValues;
    }

    protected String getText(){
        String name = String.valueOf(getAttributes().getAttribute( HTML.Attribute.NAME ));
        // A name without an entry is shown as itself, and a missing name attribute becomes the
        // text null through String.valueOf.
        String localName = displayValues.getProperty( name, name );
        return "{"+localName+"}";
    }

    protected Segment getSegment() throws BadLocationException{
        String text = getText();
        return new Segment(text.toCharArray(), 0, text.length());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
        int pos = super.viewToModel( x, y, a, biasReturn );
        int start = getStartOffset();
        int virtualEnd = start+getText().length();
        // The midpoint uses the visible label length, not the element's model length. For start 10
        // and the label {Name} (6 chars), the midpoint is 13, so a hit at 12 returns 10 and a hit
        // at 14 returns the end offset.
        float mid = (start + virtualEnd) / 2f;
        if( pos <= mid ){
            return getStartOffset();
        } else {
            return getEndOffset();
        }
    }

    /**
     * @return the length of the displayed text
     */
     public int getTextLength() {
        return getText().length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        // Any offset past the start is moved to just behind the visible label, so the caret never
        // lands inside it.
        if( pos> getStartOffset()){
            pos = getStartOffset()+getText().length();
        }
        return super.modelToView( pos, a, b);
    }
}
