package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for editing the set.
 * A set can be added or removed.
 */
@JsonData
public class EditSetRequest {
   /**
    * The only field; both the create and the delete set handlers read it.
    */
   private String set;

 /**
     * Needed for JsonFactory.
     */
    EditSetRequest() {
    }

    public String getSet() {
        return set;
    }
}
