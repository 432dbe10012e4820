package com.inet.helpdesk.plugins.attachments.shared;

/**
 * The request for the content of a mail attachment.
 */
public class MimeAttachmentRequest {

    private AttachmentDescription requestedAttachment;
    private Integer sessionId;

    /**
     * @return the mail attachment
     */
    public AttachmentDescription getRequestedAttachment() {
        return requestedAttachment;
    }

    /**
     * @param requestedAttachment the mail attachment
     */
    public void setRequestedAttachment( AttachmentDescription requestedAttachment ) {
        this.requestedAttachment = requestedAttachment;
    }

    /**
     * @return the id of the session
     */
    public Integer getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the id of the session
     */
    public void setSessionId( Integer sessionId ) {
        this.sessionId = sessionId;
    }
}
