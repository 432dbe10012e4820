/*
 * Describes a compact attachment table with four columns: file name, size, last modified date and
 * file type, with no owner or step id. The constructor fixes whether attachments can be deleted
 * and added. Editing and the buttons can be switched on later with actEditable or setShowButtons,
 * and the editable state also decides the preferred height. The single inner table model built in
 * the constructor backs every column model returned by getTableColumnModel.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.awt.Dimension;
import java.util.Date;

import javax.swing.table.DefaultTableColumnModel;

public class SimpleDisplayAttachmentDataModel extends TablePanelDefinitions {

    /**
     * Must match the four index constants, 0 to 3.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int FILE_NAME_COLUMN = 0;
    private static final int FILE_SIZE_COLUMN = 1;
    private static final int LAST_MODIFIED_COLUMN = 2;
    private final static int FILE_IMAGE_COLUMN = 3;

    private final Msg msg;
    private final HelpdeskComponentProvider componentProvider;

    private SimpleDisplayAttachmentTableModel model;
    /**
     * Starts equal to deletable, so a deletable table counts as editable from the start;
     * actEditable can only turn it on.
     */
    private boolean editable;
    private boolean deletable;
    private boolean add;

    /**
     * Starts false even when editable is true. Only setShowButtons turns it on, either directly or
     * via actEditable, and nothing turns it off again.
     */
    private boolean showButtons = false;

    public SimpleDisplayAttachmentDataModel(Msg msg, HelpdeskComponentProvider componentProvider, boolean deletable, boolean add) {
        this.msg = msg;
        this.componentProvider = componentProvider;
        this.deletable = deletable;
        this.editable = deletable;
        this.add = add;
        model = new SimpleDisplayAttachmentTableModel();
    }

    @Override
    public DefaultTableColumnModel getTableColumnModel() {
        DefaultTableColumnModel columns = new DefaultTableColumnModel();

        columns.addColumn(getFileNameColumn(FILE_NAME_COLUMN, model));
        columns.addColumn(getFileSizeColumn(FILE_SIZE_COLUMN, model, componentProvider.getSimpleRenderer()));
        columns.addColumn(getLastModifiedColumn(LAST_MODIFIED_COLUMN, model, componentProvider.getSpecialDateRenderer()));
        columns.addColumn(getFileImageColumn(FILE_IMAGE_COLUMN, componentProvider.getSimpleRenderer()));
        
        return columns;
    }

    /**
     * Switches on both editing and the buttons, which also makes getPrefferedSize return the
     * taller size.
     */
    public void actEditable() {
        editable = true;
        setShowButtons();
    }

    public void setShowButtons() {
        this.showButtons = true;
    }

    @Override
    public boolean attachmentsEditable() {
        return editable;
    }

    @Override
    public boolean attachmentsDeletable() {
        return deletable;
    }

    @Override
    public boolean attachmentsAddable() {
        return add;
    }

    @Override
    public boolean showButtons() {
        return showButtons;
    }

    @Override
    public Dimension getPrefferedSize() {
        // For example, a model constructed with deletable false reports 200 by 50 until
        // actEditable is called, and 200 by 200 after that.
        if (editable) {
            return new Dimension(200, 200);
        } else {
            return new Dimension(200, 50);
        }
    }

    @Override
    public AttachmentTableModel getTableModel() {
        return model;
    }

    /**
     * Non-static, so that the header texts come from the outer msg.
     */
    private class SimpleDisplayAttachmentTableModel extends AttachmentTableModel {

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case FILE_NAME_COLUMN:
                return msg.getMsg("FileName");
            case FILE_SIZE_COLUMN:
                return msg.getMsg("FileSize");
            case LAST_MODIFIED_COLUMN:
                return msg.getMsg("FileLastModified");
            case FILE_IMAGE_COLUMN:
                return msg.getMsg("FileImage");
            // Any other index gives an empty header, Object as its class and a null value.
            default:
                return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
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
            case FILE_NAME_COLUMN:
                return attachment.getFileName();
            case FILE_SIZE_COLUMN:
                // The size is boxed to Long and the timestamp converted to Date to agree with
                // getColumnClass; the extension in the last column is a String, as
                // AttachmentFileTypeRenderer requires.
                return new Long(attachment.getFilesize());
            case LAST_MODIFIED_COLUMN:
                return new Date(attachment.getLastModified());
            case FILE_IMAGE_COLUMN:
                return attachment.getFileExtension();
            default:
                return null;
            }
        }
    }
}
