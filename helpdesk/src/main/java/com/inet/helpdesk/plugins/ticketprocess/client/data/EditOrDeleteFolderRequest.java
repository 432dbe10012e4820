package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Represents a request to edit or delete a folder with the given folder ID, new folder name, and parent folder ID.
 */
@JsonData
public class EditOrDeleteFolderRequest {
    private String folderId;

    private String newFolderName;

    private String parentFolderId;

    /**
     * No-argument constructor for the JSON reader; since there are no setters, the fields are
     * filled by deserialization only.
     */
    EditOrDeleteFolderRequest() {
    }

    public String getFolderId() {
        return folderId;
    }

    public String getNewFolderName() {
        return newFolderName;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }
}
