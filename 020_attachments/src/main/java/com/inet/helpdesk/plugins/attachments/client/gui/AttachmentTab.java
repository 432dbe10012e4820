package com.inet.helpdesk.plugins.attachments.client.gui;

// SKELETON issue15
public class AttachmentTab extends javax.swing.JPanel {
    public AttachmentTab( com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler handler, AttachmentFilter filter ) {
    }
}
