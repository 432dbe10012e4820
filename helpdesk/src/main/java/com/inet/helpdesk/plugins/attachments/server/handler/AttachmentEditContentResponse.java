package com.inet.helpdesk.plugins.attachments.server.handler;

import com.inet.annotations.JsonData;

/**
 * Response of an {@link AttachmentEditContentHandler} call containing a snippet of editable content.
 */
@JsonData
public class AttachmentEditContentResponse
{
    /**
     * The handler only creates responses whose content is neither null nor blank.
     */
    private final String editableContentSnippet;

    /**
     * @param editableContentSnippet The editable content.
     */
    public AttachmentEditContentResponse( String editableContentSnippet )
    {
        this.editableContentSnippet = editableContentSnippet;
    }

    /**
     * @return the {@link #editableContentSnippet}
     */
    public String getEditableContentSnippet()
    {
        return editableContentSnippet;
    }
}
