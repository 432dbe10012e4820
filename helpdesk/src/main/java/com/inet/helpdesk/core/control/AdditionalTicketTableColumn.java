package com.inet.helpdesk.core.control;

import com.inet.helpdesk.core.model.TicketViewModel;

import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * Interface to implement an additional table column in the ticket list panel.
 *
 */
public interface AdditionalTicketTableColumn {

    /**
     * The column key used for settings
     */
    public static final String COLUMN_KEY = "PluginColumn";
    
    /**
     * The order Data column type
     */
    public static final int ORDER_DATA_COLUMN = 0;
    
    /**
     * The user data column type
     */
    public static final int USER_DATA_COLUMN = 1;


    /**
     * Unique identifier per plugin
     */
    String getUniqueColumnIdentifier();

    /**
     * The name of the column.
     * 
     * @return String
     */
    public String getHeaderName();

    /**
     * Set a new header name for this column. Can have the value null if the column does not have a
     * header name.
     * @param headerName The new column name
     */
    public void setHeaderName( String headerName );

    /**
     * The image for the column.
     * 
     * @return ImageIcon
     */
    public ImageIcon getHeaderImage();

    /**
     * Set the full path name of an image for the column. Can have the value null if the column
     * does not have an image.
     * @param path The column image
     */
    public void setHeaderImage( String path );

    /**
     * The value for the column. The object type has to be implemented by the
     * TableCellRenderer.
     */
    public Object getValue(TicketViewModel viewModel);

    /**
     * The menu key for the column.
     * 
     * @return Integer
     */
    public int menuKey();

    /**
     * The width of the column.
     * 
     * @return Width
     */
    public int getWidth();

    /**
     * Whether the column is visible or not.
     * 
     * @return boolean if true the column is visible
     */
    public boolean isVisible();

    /**
     * The sort function for the column values (values are compared as Object types).
     * 
     * @return Comparator used for the Sorting of the column
     */
    public Comparator<Object> getColumnComparator();

    /**
     * The TableColumnRenderer for the column or null if the default renderer is used.
     * 
     * @return TableColumnRenderer used for rendering this column
     */
    public TableCellRenderer getTableCellRenderer();
}
