package com.inet.helpdesk.plugins.attachments.client;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.ArrayList;

/**
 * A simple interface that provides the currently selected attachments
 *
 */
public interface AttachmentSelectionProvider
{

    /**
     * retrieve the selected Attachments
     * @return a list of all Attachments from the table that has been selected
     */
    public ArrayList<AttachmentDescription> getSelectedAttachments();

}
