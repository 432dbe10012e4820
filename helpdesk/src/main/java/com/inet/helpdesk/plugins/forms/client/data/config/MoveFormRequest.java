package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the related form-id and the target folder-id.
 */
@JsonData
public class MoveFormRequest
{
    /**
     * Package-private and without setters, so both ids are set only reflectively.
     */
    String formId;

    String folderId;

    @SuppressWarnings( "unused" )
    MoveFormRequest()
    {
    }

    /**
     * @return the formId of the form to be moved
     */
    public String getFormId()
    {
        return formId;
    }

    /**
     * @return the folderId of the target folder where the form should be moved
     *         in
     */
    public String getFolderId()
    {
        return folderId;
    }

}
