package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Asks for the editor of an auto text: a new one, an existing one, or a copy of one.
 */
@JsonData
public class CreateOrEditAutoTextRequest {

    private Integer id;

    private Integer duplicateAutotextId;

    /**
     * Only created by deserialization.
     */
    private CreateOrEditAutoTextRequest() {
        // empty
    }

    /**
     * @return the id of the auto text to edit or to copy, null or -1 for a new one
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return the id of the auto text that is copied, or null
     */
    public Integer getDuplicateAutotextId() {
        return duplicateAutotextId;
    }
}
