package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;

/**
 * Request data for loading all necessary information to create or edit a Quick Ticket Folder
 */
@JsonData
public class CreateOrEditQuickTicketFolderRequest {

    /**
     * GUID of the folder to be edited or created. Is null when creating a new folder.
     */
    private String folderId;

    /**
     * @noinspection unused
     */
    public CreateOrEditQuickTicketFolderRequest() {
    }

    /**
     * Pass null to ask for the data of a new folder.
     */
    public CreateOrEditQuickTicketFolderRequest(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return GUID of the folder to be edited as string or null if none should be edited
     */
    public String getFolderId() {
        return folderId;
    }
}
