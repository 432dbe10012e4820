package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the id of the folder to be copied, and for the id of the
 * parent-folder where a copy should be done.
 */
@JsonData
public class CopyFolderRequest
{

    private String folderId;

    private String parentFolderId;

    /**
     * No setters exist, so both ids are only filled in reflectively after this empty constructor
     * runs.
     */
    @SuppressWarnings( "unused" )
    CopyFolderRequest()
    {

    }

    /**
     * @return id of the folder wich needs to be copied
     */
    public String getFolderId()
    {
        return folderId;
    }

    /**
     * @return id of the folder in which the folder should be copied
     */
    public String getParentFolderId()
    {
        return parentFolderId;
    }

}
