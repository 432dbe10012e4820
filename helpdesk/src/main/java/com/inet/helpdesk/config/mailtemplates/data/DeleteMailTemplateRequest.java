package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for deleting the mail templates.
 * The name, the set and the language of the mail template to be deleted will be passed to the server.
 */
@JsonData
public class DeleteMailTemplateRequest {
    private String name;
    private String set;
    private String lang;

    /**
     * Needed for JsonFactory.
     */
    DeleteMailTemplateRequest() {
    }

    /**
     * No setters exist, so these fields are filled only from the client JSON and passed on
     * unchanged by the getters.
     */
    public String getName() {
        return name;
    }

    public String getSet() {
        return set;
    }

    public String getLang() {
        return lang;
    }
}
