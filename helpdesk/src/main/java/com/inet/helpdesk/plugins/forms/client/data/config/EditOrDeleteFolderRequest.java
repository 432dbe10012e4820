package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;

/**
 * Container for the description of a folder and for its id.
 */
@JsonData
public class EditOrDeleteFolderRequest
{

    private String folderId;

    /**
     * One request type serves both edit and delete. Per its getter, the folder description is used
     * for editing.
     */
    private FormFolderDescription folder;

    private String parentFolderId;

    /**
     * There are no setters, so all three fields are set only reflectively.
     */
    @SuppressWarnings( "unused" )
    EditOrDeleteFolderRequest()
    {

    }

    /**
     * @return id of the folder to be edited or deleted
     */
    public String getFolderId()
    {
        return folderId;
    }

    /**
     * @return the description. Used for editing
     */
    public FormFolderDescription getFolder()
    {
        return folder;
    }

    /**
     * @return the parentFolderId
     */
    public String getParentFolderId()
    {
        return parentFolderId;
    }

}
