package com.inet.helpdesk.components.table;

import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.TableColumn;

/**
 * A Renderer for the Tabels too implement a Tooltip only, if the
 * value is longer than the column-width.
 * This is windows-like behavior.
 */
public class OptionalTooltipTextCellRenderer extends PlasticTableCellRenderer
{
    
    // we have to cache this, because a _new_ Insets is created on every insets() or
    // getInsets(Insets) call.....
    private Insets calculationInsets = new Insets( 0, 0, 0, 0 );
    private boolean convertHtml = true;
    
    
    /**
     * A tooltip appears only when the text plus insets is wider than the column. Otherwise it is
     * set to null, so this shared renderer does not carry a tooltip from one cell to the next.
     * When converted, the width is measured on the HTML string.
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex )
    {
        if( convertHtml )
        {
            if( value instanceof String ) 
            {
                if( BasicHTML.isHTMLString( value.toString() ) )
                    value = handleHTML( value.toString() );
            }
        }
        super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, columnIndex );
        
        String tooltip = null;
        // Empty or null values and zero-width columns never get a tooltip.
        if( value != null && value.toString().length() > 0)
        {
            TableColumn column = table.getColumnModel().getColumn( columnIndex );
            int columnWidth = column.getWidth();
            // Dont call Insets insets() or getInsets() directly, because a _new_
            // Insets is created on every call...........
            if( columnWidth > 0 )
            {
                calculationInsets.bottom = calculationInsets.right = calculationInsets.top =
                        calculationInsets.left = 0;
                Insets insets = getInsets( calculationInsets );
                FontMetrics fontmetrics = getFontMetrics( getFont() );
                int textWidth = fontmetrics.stringWidth( value.toString() ) + insets.left + insets.right;
                if( textWidth > columnWidth )
                    tooltip = value.toString();
            }
        }
        setToolTipText( tooltip );
        return this;
    }
    
    public void setConvertHtml(boolean convertHtml) {
	this.convertHtml = convertHtml;
    }

    // //////////////////////////////////////////////////////////////////////////////

    private String handleHTML( String inString )
    {
        StringBuilder buf = new StringBuilder();
        buf.append( "<html>" );
        UtilFunctions.convertNonHtmlSigns( inString, buf );
        buf.append( "</html>" );
        return buf.toString();
    }

    
}
