/*
 * Wraps another header renderer and applies its own enabled flag to every returned component. For
 * labels, it places the text left of the icon and shows either an icon or the value's text.
 */
package com.inet.helpdesk.components.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * This class is a Tablehead renderer  
 */
public class HeaderRenderer implements TableCellRenderer {
    private TableCellRenderer tableCellRenderer;
    private boolean isEnabled=true;

    /**
     * Instantiates a new header renderer.
     *
     * @param tableCellRenderer the table cell renderer
     */
    public HeaderRenderer(TableCellRenderer tableCellRenderer) {
        this.tableCellRenderer = tableCellRenderer;        
    }
   
    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c=tableCellRenderer.getTableCellRendererComponent(table, value, isSelected,hasFocus, row, column);
        c.setEnabled(isEnabled);
        if(c instanceof JLabel){
            JLabel l=(JLabel)c;
            l.setHorizontalTextPosition(SwingConstants.LEFT);
            // An Icon with positive height replaces the text, and a zero-height icon shows a
            // single space. Any other value shows its toString, and the icon is cleared in case
            // the delegate returns the same label for every column.
            if(value instanceof Icon){
                Icon ico=(Icon)value;
                if(ico.getIconHeight()>0){
                    l.setText(null);
                    l.setIcon(ico);
                }else{
                    l.setText(" ");
                }
            }else{
                l.setText(value.toString());
                l.setIcon(null);
            }
        }
        return c;
    }
    /**
     * The new flag takes effect on the next render call.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled=enabled;        
    }
}
