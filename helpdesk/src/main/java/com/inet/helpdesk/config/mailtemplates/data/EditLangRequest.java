package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for editing the language.
 * A language can be removed.
 */
@JsonData
public class EditLangRequest {
    /**
     * Set and language together name the language to remove, and DeleteLangHandler passes both to
     * the manager.
     */
    private String lang;
    private String set;

    /**
     * Needed for JsonFactory.
     */
    EditLangRequest() {
    }

    public String getLang() {
        return lang;
    }

    public String getSet() {
        return set;
    }
}
