package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;

/**
 * Container for form-description to be persisted
 */
@JsonData
public class SaveFormRequest
{
    private FormDetailsDescription form;

    /**
     * Per the constructor doc, this is only used for a form that did not exist before. Existing
     * forms are saved without it.
     */
    private String folderId;

    @SuppressWarnings( "unused" )
    private SaveFormRequest()
    {
    }

    /**
     * @param form the form to be persisted
     * @param folderId used when the form does not exist before, new forms
     */
    public SaveFormRequest( FormDetailsDescription form, String folderId )
    {
        this.form = form;
        this.folderId = folderId;
    }

    /**
     * @return form - the form to be saved
     */
    public FormDetailsDescription getForm()
    {
        return form;
    }

    /**
     * @return folderId - the id of the folder that this form should be saved
     *         in.
     */
    public String getFolderId()
    {
        return folderId;
    }
}
