package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for filling the mail template list.
 * Represents a request to loading the list of existing MailTemplates connected to the current set and language.
 */
@JsonData
public class LoadMailTemplatesRequest {
    /**
     * The search term narrows the list in LoadMailTemplates, while set and language choose which
     * templates are listed.
     */
    private String searchTerm;
    private String set;
    private String lang;

    /**
     * Needed for JsonFactory.
     */
    LoadMailTemplatesRequest() {
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getSet() {
        return set;
    }

    public String getLang() {
        return lang;
    }
}
