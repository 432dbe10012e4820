package com.inet.helpdesk.plugins.attachments.client.gui.actions;

import com.inet.helpdesk.plugins.attachments.client.gui.AddAttachmentsPanel;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.lib.util.StringFunctions;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;

public class InsertAttachmentAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private final AttachmentDescription attachmentReference;
    private final AddAttachmentsPanel parent;

    public InsertAttachmentAction(AttachmentDescription att, AddAttachmentsPanel parent) {
        // The label is HTML so Swing shows the file name followed by a gray date. The date uses
        // the default locale, with a medium date and a short time.
        super("<html>" + StringFunctions.encodeHTML(att.getFileName()) +" <span style=\"color:gray\"> - "+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(att.getLastModified()))+"</span>");
        attachmentReference = att;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ArrayList<AttachmentDescription> currentAtts = parent.getAttachments();
        // A null list counts as empty. indexOf compares with equals, so an attachment already in
        // the panel is not added again.
        if (currentAtts == null || currentAtts.indexOf(attachmentReference) == -1) {
            ArrayList <AttachmentDescription> newAttachments = new ArrayList<AttachmentDescription>();
            // The panel receives a clone, not the reference this action holds.
            newAttachments.add(attachmentReference.clone());
            parent.addAttachments(newAttachments);
        }
    }

}
