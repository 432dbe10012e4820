package com.inet.helpdesk.plugins.attachments.client.gui.model;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a file size (a Long of bytes) as a short text with unit, right aligned.
 */
public class AttachmentSizeRenderer implements TableCellRenderer {

    private static final String[]          UNITS = { "B", "KB", "MB", "GB", "TB" };

    private final DefaultTableCellRenderer tableCellRenderer;

    /**
     * Creates the renderer.
     * @param tableCellRenderer the renderer that draws the text
     */
    public AttachmentSizeRenderer( DefaultTableCellRenderer tableCellRenderer ) {
        this.tableCellRenderer = tableCellRenderer;
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        Object text = value instanceof Number ? getSize( ((Number)value).longValue() ) : value;
        Component comp = tableCellRenderer.getTableCellRendererComponent( table, text, isSelected, hasFocus, row, column );
        if( comp instanceof JLabel ) {
            ((JLabel)comp).setHorizontalAlignment( SwingConstants.RIGHT );
        }
        return comp;
    }

    /**
     * Returns a file size as text with unit, for example "1.5 MB".
     * @param size the size in bytes
     * @return the text
     */
    public static String getSize( long size ) {
        if( size < 1024 ) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        while( value >= 1024 && unit < UNITS.length - 1 ) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat( "0.#" ).format( value ) + " " + UNITS[unit];
    }
}
