package com.inet.helpdesk.plugins.attachments.client.gui.model;

// SKELETON issue15
public class AttachmentSizeRenderer implements javax.swing.table.TableCellRenderer {
    public AttachmentSizeRenderer( javax.swing.table.DefaultTableCellRenderer renderer ) {
    }
}
