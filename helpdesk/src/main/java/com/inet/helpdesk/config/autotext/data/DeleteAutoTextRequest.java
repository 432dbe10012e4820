package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Asks to delete an auto text.
 */
@JsonData
public class DeleteAutoTextRequest {

    private int id;

    /**
     * Only created by deserialization.
     */
    private DeleteAutoTextRequest() {
        // empty
    }

    /**
     * @return the id of the auto text
     */
    public int getId() {
        return id;
    }
}
