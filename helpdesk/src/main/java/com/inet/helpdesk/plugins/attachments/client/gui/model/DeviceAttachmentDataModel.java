/*
 * Describes the attachment table for devices, with five columns: owner id, file name, size, last
 * modified date and a file type cell. The one inner table model is created in the constructor and
 * returned by getTableModel. getTableColumnModel builds a fresh column model on each call, and
 * every one refers to that same table model. The column constants are the shared indices that tie
 * together the column model, column names, column classes and cell values, so changing one index
 * means changing it in all four places.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.Date;

import javax.swing.table.DefaultTableColumnModel;

public class DeviceAttachmentDataModel extends TablePanelDefinitions {

    /**
     * Must equal the number of index constants below, which run from 0 to 4.
     */
    private static final int COLUMN_COUNT = 5;
    private static final int DEVICE_ID = 0;
    private static final int FILE_NAME_COLUMN = 1;
    private static final int FILE_SIZE_COLUMN = 2;
    private static final int LAST_MODIFIED_COLUMN = 3;
    private final static int FILE_IMAGE_COLUMN = 4;
    
    private final Msg msg;
    private final HelpdeskComponentProvider componentProvider;
    
    private DeviceAttachmentTableModel model;

    public DeviceAttachmentDataModel(Msg msg, HelpdeskComponentProvider componentProvider) {
        this.msg = msg;
        this.componentProvider = componentProvider;
        model = new DeviceAttachmentTableModel();
    }

    @Override
    public DefaultTableColumnModel getTableColumnModel() {
        // Columns are added in index order, with renderers taken from the component provider: the
        // number renderer for the id column and the date renderer for the last modified column.
        DefaultTableColumnModel columns = new DefaultTableColumnModel();
       
        columns.addColumn(getNumberFormatColumn(DEVICE_ID, model, componentProvider.getNumberRenderer()));
        columns.addColumn(getFileNameColumn(FILE_NAME_COLUMN, model));
        columns.addColumn(getFileSizeColumn(FILE_SIZE_COLUMN, model, componentProvider.getSimpleRenderer()));
        columns.addColumn(getLastModifiedColumn(LAST_MODIFIED_COLUMN, model, componentProvider.getSpecialDateRenderer()));
        columns.addColumn(getFileImageColumn(FILE_IMAGE_COLUMN, componentProvider.getSimpleRenderer()));
        
        return columns;
    }

    @Override
    public AttachmentTableModel getTableModel() {
        return model;
    }

    @Override
    public boolean attachmentsEditable() {
        // Both this flag and showButtons are fixed at true for devices.
        return true;
    }

    @Override
    public boolean showButtons() {
        return true;
    }

    /**
     * Non-static, so that it can read msg from the enclosing instance for the header texts.
     */
    private class DeviceAttachmentTableModel extends AttachmentTableModel {

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }
        
        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case DEVICE_ID:
                return msg.getMsg("DeviceID");
            case FILE_NAME_COLUMN:
                return msg.getMsg("FileName");
            case FILE_SIZE_COLUMN:
                return msg.getMsg("FileSize");
            case LAST_MODIFIED_COLUMN:
                return msg.getMsg("FileLastModified");
            case FILE_IMAGE_COLUMN:
                return msg.getMsg("FileImage");
            // An index outside 0..4 gets an empty header, Object as its class and a null cell
            // value.
            default:
                return "";
            }
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case DEVICE_ID:
                return Integer.class;
            case FILE_NAME_COLUMN:
                return String.class;
            case FILE_SIZE_COLUMN:
                return Long.class;
            case LAST_MODIFIED_COLUMN:
                return Date.class;
            case FILE_IMAGE_COLUMN:
                return String.class;
            default:
                return Object.class;
            }
        }

        @Override
        protected Object getValueAt(AttachmentDescription attachment, int columnIndex) {
            switch (columnIndex) {
            case DEVICE_ID:
                // getColumnClass declares this column as Integer, and it is filled with the owner
                // id.
                return attachment.getOwnerId();
            case FILE_NAME_COLUMN:
                return attachment.getFileName();
            case FILE_SIZE_COLUMN:
                // The raw size is boxed to match the Long column class. The date column likewise
                // turns the millisecond timestamp into a Date; for example, 0 becomes the start of
                // the epoch.
                return new Long(attachment.getFilesize());
            case LAST_MODIFIED_COLUMN:
                return new Date(attachment.getLastModified());
            case FILE_IMAGE_COLUMN:
                // The extension is returned as a String, which is what AttachmentFileTypeRenderer
                // expects, since it rejects anything else.
                return attachment.getFileExtension();
            default:
                return null;
            }
        }
    }
}
