/*
 * Centered cells show numbers through a shared Format from HelpDeskClient. A null value or an
 * Integer zero is shown as an empty cell.
 */
package com.inet.helpdesk.components.table;

import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.text.Format;

import javax.swing.JTable;

public class NumberRenderer extends PlasticTableCellRenderer implements CopyStringRenderer
{
    private static final Format    NUMBER_FORMAT    = HelpDeskClient
                                                        .getFormatInstance( 12 );

    private static final Integer   ZERO_VALUE       = 0;

    public NumberRenderer()
    {
        setHorizontalAlignment( CENTER );
    }

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column )
    {
        value = getSimpleFormattedValue( value );
        return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    }

    public String getSimpleFormattedValue( Object value )
    {
        // Only an Integer 0 matches, so a Long 0 or a Double 0.0 is still formatted.
        if( value == null || ZERO_VALUE.equals( value ) )
            return "";
        return NUMBER_FORMAT.format( value );
    }

}
