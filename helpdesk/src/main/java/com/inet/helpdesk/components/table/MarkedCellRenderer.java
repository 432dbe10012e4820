/*
 * Renders table cells through the Plastic renderer, with the text placed left of any icon. A
 * String that BasicHTML sees as HTML is checked against the table's mustConvertHtml. When allowed,
 * it goes through UtilFunctions.convertNonHtmlSigns and is wrapped in new html tags.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicHTML;

/***************************************************************************************************
 * Ein TableCellRenderer, der unterscheidet, ob der String als Normaltext oder als HTML-Formatierter
 * Text dargestellt werden muss.
 */
public class MarkedCellRenderer extends PlasticTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    public MarkedCellRenderer()
    {
        super();
        setHorizontalTextPosition( SwingConstants.LEFT );
    }

    static final String NOTHING = "";

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
    		boolean  hasFocus, int      row, int      column )
    {
    	if( value instanceof String )
    	{
    		if( BasicHTML.isHTMLString( value.toString() ) )
    		{
    			// The cast means HTML strings can only be rendered in a JTableImplementierung.
    			value = handleHTML( value.toString(), row, column, (JTableImplementierung) table );
    		}
    	}
        super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        // The same component is returned and reused for every cell.
        return this;
    }

    // //////////////////////////////////////////////////////////////////////////////

    private String handleHTML( String inString, int row, int column, JTableImplementierung table )
    {
    	if( table.mustConvertHtml( row, column ) )
    	{
	        StringBuilder buf = new StringBuilder();
	        buf.append( "<html>" );
	        UtilFunctions.convertNonHtmlSigns( inString, buf );
	        buf.append( "</html>" );
	        return buf.toString();
    	}
    	return inString;
    }

}
