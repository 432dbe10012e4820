package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Abstract class definition for a table display for attachments
 *
 */
public abstract class TablePanelDefinitions {

    /**
     * Fixed pixel width of the file type icon column. It is used as the initial, minimum and
     * maximum width, so the column cannot be resized.
     */
    private static final int IMAGE_COLUMN_WIDTH = 22;

    /**
     * Set to true if the panel should display attachment buttons
     * @return true if the panel should display attachment buttons
     */
    public abstract boolean showButtons();

    /**
     * Set to true if the user is allowed to edit attachments
     * @return true if the user is allowed to edit attachments
     */
    public abstract boolean attachmentsEditable();

    /**
     * Set to true if the user is allowed to delete attachments
     * @return true if the user is allowed to delete attachments
     */
    public boolean attachmentsDeletable(){
        // Deleting is allowed unless a subclass overrides this.
        return true;
    }

    /**
     * Set to true if the user is allowed to add new attachments
     * @return true if the user is allowed to add new attachments
     */
    public boolean attachmentsAddable() {
        // Adding is allowed unless a subclass overrides this.
        return true;
    }

    /**
     * Get the TableColumnModel that defines the display of the attachment table
     * @return the TableColumnModel
     */
    public abstract DefaultTableColumnModel getTableColumnModel();

    /**
     * Get the AttachmentTableModel that defines what and how the attachment data should be displayed
     * @return the AttachmentTableModel
     */
    public abstract AttachmentTableModel getTableModel();

    /**
     * Gets the direct defined preferred size of the table. If this method returns null default values are used.
     * @return the directly defined preferred size or null
     */
    public Dimension getPrefferedSize() { return null; }

    /**
     *
     * @param itemId id of the item in the table model
     * @param model the table model
     * @param simpleRenderer a table cell renderer that is used to format the data column
     * @return TableColumn for the file size
     */
    protected static TableColumn getFileSizeColumn(int itemId, AbstractTableModel model, DefaultTableCellRenderer simpleRenderer) {
        // itemId is also the model column index, so the header text comes from the same model
        // column. The width 10 is only a start value; the measured width below replaces it.
        TableColumn tc = new TableColumn( itemId, 10, new AttachmentSizeRenderer( simpleRenderer ), null );
        tc.setHeaderValue( model.getColumnName( itemId ) );

        Font font = simpleRenderer.getFont();
        // Width is the pixel width of a fixed sample text in the renderer's font plus 10 pixels of
        // padding. The max width is set to the same value, so widening the table never widens this
        // column.
        int preferredWidth = simpleRenderer.getFontMetrics( font ).stringWidth( "ColumnFilesize" ) + 10;
        tc.setPreferredWidth( preferredWidth );
        tc.setMaxWidth( preferredWidth );

        return tc;
    }

    /**
     *
     * @param itemId id of the item in the table model
     * @param model the table model
     * @param simpleRenderer a table cell renderer that is used to format the data column
     * @return TableColumn for the item-id column
     */
    protected static TableColumn getNumberFormatColumn(int itemId, AbstractTableModel model, DefaultTableCellRenderer simpleRenderer) {
        TableColumn tc = new TableColumn( itemId, 10, simpleRenderer, null );
        tc.setHeaderValue( model.getColumnName( itemId ) );

        Font font = simpleRenderer.getFont();
        // Same sizing rule as the file size column, measured on this column's own sample text.
        int preferredWidth = simpleRenderer.getFontMetrics( font ).stringWidth( "#Auftrags-Nr#" ) + 10;
        tc.setPreferredWidth( preferredWidth );
        tc.setMaxWidth( preferredWidth );

        return tc;
    }


    /**
     *
     * @param itemId id of the item in the table model
     * @param model the table model
     * @param simpleRenderer a table cell renderer that is used to format the data column
     * @return TableColumn for the item-lastModified column
     */
    protected static TableColumn getLastModifiedColumn(int itemId, AbstractTableModel model, DefaultTableCellRenderer simpleRenderer) {
        TableColumn tc = new TableColumn( itemId, 10, simpleRenderer, null );
        tc.setHeaderValue( model.getColumnName( itemId ) );

        Font font = simpleRenderer.getFont();
        // The sample is shaped like a date and time, so values of that shape fit the column in the
        // current font.
        int preferredWidth = simpleRenderer.getFontMetrics( font ).stringWidth( "22.Mmm.2222 22:22" ) + 10;        //$NON-NLS-1$
        tc.setPreferredWidth( preferredWidth );
        tc.setMaxWidth( preferredWidth );

        return tc;
    }

    /**
     *
     * @param itemId id of the item in the table model
     * @param model the table model
     * @return TableColumn for the item-filename column
     */
    protected static TableColumn getFileNameColumn(int itemId, AbstractTableModel model) {
        // No renderer and no width limits are given. The table's default renderer is used, and
        // this column can take the space the capped columns leave.
        TableColumn tc = new TableColumn( itemId, 10, null, null );
        tc.setHeaderValue( model.getColumnName( itemId ) );
        return tc;
    }

    /**
     *
     * @param itemId id of the item in the table model
     * @param simpleRenderer a table cell renderer that is used to format the data column
     * @return TableColumn for the file type image column
     */
    protected static TableColumn getFileImageColumn(int itemId, DefaultTableCellRenderer simpleRenderer) {
        TableColumn tc = new TableColumn( itemId, IMAGE_COLUMN_WIDTH, new AttachmentFileTypeRenderer( simpleRenderer ), null );
        // The header shows an icon instead of the model's column name.
        tc.setHeaderValue( AttachmentUtils.getImageIcon( "bueroklammer.gif" ) );
        tc.setMaxWidth( IMAGE_COLUMN_WIDTH );
        tc.setMinWidth( IMAGE_COLUMN_WIDTH );
        return tc;
    }
}
