package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * Container for all configuration settings of a form to be imported
 */
@JsonData
public class ImportFormRequest
{
    private String folderId;
    private List<AttachmentDescription> attachments;
    /**
     * These initializers run for the private constructor, so unset values stay at no overwrite and
     * validate first. The public constructor overwrites both.
     */
    private boolean forceOverwrite = false;
    private boolean validateFirst = true;

    @SuppressWarnings( "unused" )
    private ImportFormRequest()
    {
    }

    /**
     * @param folderId the target folder if the form doesn't provides a full path
     * @param attachments these should contain the files as byte array that represent json forms
     * @param forceOverwrite if a form with the same name is known the form will be overwritten
     * @param validateFirst if true the validation runs before changing form configuration
     */
    public ImportFormRequest( String folderId, List<AttachmentDescription> attachments, boolean forceOverwrite, boolean validateFirst )
    {
        // Calls Object's constructor, as the class extends nothing.
        super();
        this.folderId = folderId;
        this.attachments = attachments;
        this.forceOverwrite = forceOverwrite;
        this.validateFirst = validateFirst;
    }

    /**
     * @return the target folder id of the form, if it is not specified already
     */
    public String getFolderId()
    {
        return folderId;
    }

    /**
     * @return true if potentially existing forms should be overwritten
     */
    public boolean isForceOverwrite()
    {
        return forceOverwrite;
    }

    /**
     * @return true if form should only be changed if validation is possible
     */
    public boolean isValidateFirst()
    {
        return validateFirst;
    }

    /**
     * @return the form configurations as files
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }
}
