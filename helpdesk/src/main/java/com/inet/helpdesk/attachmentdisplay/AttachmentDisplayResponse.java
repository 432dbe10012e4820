package com.inet.helpdesk.attachmentdisplay;

import com.inet.annotations.JsonData;

/**
 * Serialized to JSON as-is. Type is null when lookup failed, and src is null when no provider or
 * no content was found.
 */
@JsonData
public class AttachmentDisplayResponse {

    private String attachmentPath;

    private String type;

    private String src;

    private boolean jsonSerialized;

    private boolean editable;

    /**
     * Create a response for display service
     * @param attachmentPath  the path of the attachment
     * @param type the type to display
     * @param jsonSerialized true if src is serialized as json
     * @param src the source to display
     * @param editable true if the provider offers editable content for the attachment
     */
    public AttachmentDisplayResponse( String attachmentPath, String type, boolean jsonSerialized, String src, boolean editable ) {
        this.attachmentPath = attachmentPath;
        this.type = type;
        this.jsonSerialized = jsonSerialized;
        this.src = src;
        this.editable = editable;
    }
}
