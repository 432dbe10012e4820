package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Pairs the attachment list with a session id. The list starts empty, but setAttachments also
 * accepts null.
 */
@JsonData
@InternalApi
public class AttachmentDescriptionList
{
    /** The list of all attachments */
    private FilterableAttachments attachments = new FilterableAttachments( new ArrayList<>() );

    /**
     * This is 0 until setSessionId is called.
     */
    private int sessionId;

    /**
     * @return The list of all attachments
     */
    public FilterableAttachments getAttachments()
    {
        return attachments;
    }

    /**
     * @param attachments The list of all attachments
     */
    public void setAttachments( FilterableAttachments attachments )
    {
        this.attachments = attachments;
    }

    /**
     * @return the session id
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the session id
     */
    public void setSessionId( int sessionId ) {
        this.sessionId = sessionId;
    }
}
