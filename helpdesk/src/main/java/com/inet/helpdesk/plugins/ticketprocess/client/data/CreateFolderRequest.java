package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Represents a request object containing parent folder ID and folder name for creating a folder.
 */
@JsonData
public class CreateFolderRequest {

    /**
     * Set only by JSON deserialization, because the class has no setters.
     */
    private String parentFolderId;

    private String folderName;

    public String getParentFolderId() {
        return parentFolderId;
    }

    public String getFolderName() {
        return folderName;
    }
}
