package com.inet.helpdesk.config.autotext.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

/**
 * Saves an auto text with its text, its groups and its attachments; the files of new attachments come as parts
 * "attachment0", "attachment1", ... of the request.
 */
@JsonData
public class SaveAutoTextsRequest {

    private AutoTextDescription         autoTextDescription;

    private HashMap<String, String>     fieldValues;

    private ArrayList<String>           deleteAttachments;

    private List<AttachmentDescription> attachments;

    private Integer                     duplicatedAutotextId;

    /**
     * Only created by deserialization.
     */
    private SaveAutoTextsRequest() {
        // empty
    }

    /** @return the auto text */
    public AutoTextDescription getAutoTextDescription() {
        return autoTextDescription;
    }

    /** @return the values of the fields of the editor, e.g. the text */
    public HashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    /** @return the names of the attachments to delete, or null */
    public ArrayList<String> getDeleteAttachments() {
        return deleteAttachments;
    }

    /** @return the new attachments, or null */
    public List<AttachmentDescription> getAttachments() {
        return attachments;
    }

    /** @return the id of the auto text that this one copies, or null */
    public Integer getDuplicatedAutotextId() {
        return duplicatedAutotextId;
    }
}
