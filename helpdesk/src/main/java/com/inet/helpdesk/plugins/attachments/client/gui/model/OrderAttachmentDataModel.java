/*
 * Describes the attachment table for orders, with six columns: owner id, file name, size, step id,
 * last modified date and a file type cell. The constructor flags fix whether attachments may be
 * deleted or added, while editing and the buttons are always enabled. The index constants link the
 * column model, names, classes and values. The single inner table model created in the constructor
 * backs every column model that getTableColumnModel builds.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.Date;

import javax.swing.table.DefaultTableColumnModel;

public class OrderAttachmentDataModel extends TablePanelDefinitions {

    /**
     * Must match the six index constants, 0 to 5; the step column sits between size and date.
     */
    private static final int COLUMN_COUNT = 6;
    private static final int ORDER_ID_COLUMN = 0;
    private static final int FILE_NAME_COLUMN = 1;
    private static final int FILE_SIZE_COLUMN = 2;
    private static final int STEP_ID_COLUMN = 3;
    private static final int LAST_MODIFIED_COLUMN = 4;
    private final static int FILE_IMAGE_COLUMN = 5;
    
    private final Msg msg;
    private final HelpdeskComponentProvider componentProvider;

    private OrderAttachmentTableModel model;
    /**
     * Set once in the constructor and reported by attachmentsDeletable; add likewise backs
     * attachmentsAddable.
     */
    private boolean deletable;
    private boolean add;

    public OrderAttachmentDataModel(Msg msg, HelpdeskComponentProvider componentProvider, boolean deletable, boolean add) {
        this.msg = msg;
        this.componentProvider = componentProvider;
        this.deletable = deletable;
        this.add = add;
        model = new OrderAttachmentTableModel();
    }

    @Override
    public DefaultTableColumnModel getTableColumnModel() {
        DefaultTableColumnModel columns = new DefaultTableColumnModel();

        // Both id columns use the number renderer, and the order of the addColumn calls follows
        // the index constants.
        columns.addColumn(getNumberFormatColumn(ORDER_ID_COLUMN, model, componentProvider.getNumberRenderer()));
        columns.addColumn(getFileNameColumn(FILE_NAME_COLUMN, model));
        columns.addColumn(getFileSizeColumn(FILE_SIZE_COLUMN, model, componentProvider.getSimpleRenderer()));
        columns.addColumn(getNumberFormatColumn(STEP_ID_COLUMN, model, componentProvider.getNumberRenderer()));
        columns.addColumn(getLastModifiedColumn(LAST_MODIFIED_COLUMN, model, componentProvider.getSpecialDateRenderer()));
        columns.addColumn(getFileImageColumn(FILE_IMAGE_COLUMN, componentProvider.getSimpleRenderer()));
        
        return columns;
    }

    @Override
    public boolean attachmentsEditable() {
        return true;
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
        return true;
    }

    @Override
    public AttachmentTableModel getTableModel() {
        return model;
    }

    /**
     * Inner and non-static, so that the header texts come from the outer msg.
     */
    private class OrderAttachmentTableModel extends AttachmentTableModel {

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case ORDER_ID_COLUMN:
                return Integer.class;
            case FILE_NAME_COLUMN:
                return String.class;
            case FILE_SIZE_COLUMN:
                return Long.class;
            case STEP_ID_COLUMN:
                return Integer.class;
            case LAST_MODIFIED_COLUMN:
                return Date.class;
            case FILE_IMAGE_COLUMN:
                return String.class;
            // An out-of-range index falls back to Object as its class, an empty header and a null
            // value.
            default:
                return Object.class;
            }
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case ORDER_ID_COLUMN:
                return msg.getMsg("OrderID");
            case FILE_NAME_COLUMN:
                return msg.getMsg("FileName");
            case FILE_SIZE_COLUMN:
                return msg.getMsg("FileSize");
            case STEP_ID_COLUMN:
                return msg.getMsg("StepID");
            case LAST_MODIFIED_COLUMN:
                return msg.getMsg("FileLastModified");
            case FILE_IMAGE_COLUMN:
                return msg.getMsg("FileImage");
            default:
                return "";
            }
        }

        @Override
        protected Object getValueAt(AttachmentDescription attachment, int columnIndex) {
            switch (columnIndex) {
            case ORDER_ID_COLUMN:
                return attachment.getOwnerId();
            case FILE_NAME_COLUMN:
                return attachment.getFileName();
            case FILE_SIZE_COLUMN:
                // Boxed to Long to agree with getColumnClass.
                return new Long(attachment.getFilesize());
            case STEP_ID_COLUMN:
                // A negative step id becomes null, so the cell shows no number: a step id of -1
                // yields null, while 3 yields 3. The comparison unboxes stepId.
                Integer stepId = attachment.getStepId();
                return stepId >= 0 ? stepId : null;
            case LAST_MODIFIED_COLUMN:
                return new Date(attachment.getLastModified());
            case FILE_IMAGE_COLUMN:
                // Returned as a String, as AttachmentFileTypeRenderer requires.
                return attachment.getFileExtension();
            default:
                return null;
            }
        }
    }
}
