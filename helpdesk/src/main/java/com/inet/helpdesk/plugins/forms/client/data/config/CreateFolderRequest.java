package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;

/**
 * Container for the information to be used for creating a new folder.
 */
@JsonData
public class CreateFolderRequest
{

    /**
     * No constructor is declared, so the implicit public one is used. Both fields are only ever
     * set reflectively.
     */
    private String parentFolderId;

    private FormFolderDescription folder;

    /**
     * @return the id of the parent folder
     */
    public String getParentFolderId()
    {
        return parentFolderId;
    }

    /**
     * @return a description of the new folder
     */
    public FormFolderDescription getFolder()
    {
        return folder;
    }

}
