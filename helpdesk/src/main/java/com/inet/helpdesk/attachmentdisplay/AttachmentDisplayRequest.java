package com.inet.helpdesk.attachmentdisplay;

import com.inet.annotations.JsonData;

/**
 * Request JSON-Object for the attachment display service.<br>
 * <code>{"attachmentPath":"&lt;attachmentPath&gt;"}</code><br>
 * The content of the attachmentPath are displayed in the HelpDesk.
 */
@JsonData
public class AttachmentDisplayRequest {

    /**
     * Filled only by JSON deserialization. It may still carry a query part and URL encoding.
     */
    private String attachmentPath;

    private AttachmentDisplayRequest() {
        // only used for Json serialization
    }

    /**
     * @return attachmentPath to display
     */
    public String getAttachmentPath() {
        return attachmentPath;
    }
}
