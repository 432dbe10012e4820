package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;

/**
 * Container for the result of the creation
 */
@JsonData
public class CreateFolderResponse
{

    /**
     * Has no getter. It is only read when the response is serialized to the client.
     */
    private FormFolderDescription folder;

    /**
     * Has no direct callers; the public constructor is the one to use in code.
     */
    @SuppressWarnings( "unused" )
    private CreateFolderResponse()
    {
    }

    /**
     * @param folder a description of the new folder
     */
    public CreateFolderResponse( FormFolderDescription folder )
    {
        this.folder = folder;
    }

}
