package com.inet.helpdesk.components.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

import com.inet.looks.common.PlasticTableCellRenderer;

/**
 * Shows one image in the cells whose value is set: true, a number other than 0, or a text that is not empty.
 * Other cells stay empty.
 */
public class SingleImageCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    private static final long serialVersionUID = 1L;

    private Icon              image;

    /**
     * @param image the image of the cells whose value is set
     */
    public void setImage( Icon image ) {
        this.image = image;
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        super.getTableCellRendererComponent( table, null, isSelected, hasFocus, row, column );
        setIcon( isSet( value ) ? image : null );
        return this;
    }

    @Override
    protected void setValue( Object value ) {
        // the cell shows the image only
    }

    @Override
    public String getSimpleFormattedValue( Object value ) {
        return isSet( value ) ? "1" : "";
    }

    private static boolean isSet( Object value ) {
        if( value instanceof Boolean ) {
            return (Boolean)value;
        }
        if( value instanceof Number ) {
            return ((Number)value).doubleValue() != 0;
        }
        return value != null && !value.toString().trim().isEmpty() && !"0".equals( value.toString().trim() );
    }
}
