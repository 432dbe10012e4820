package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for filling the mail template list and axesses by the user at the first creating of a template.
 * Represents a request to loading the existing default templates that are not the same than its ,
 * overhidden copies connected to the current set and language and the list of
 * existing TemplatesDescriptions connected to the current set and language.
 */
@JsonData
public class LoadDefaultMailTemplatesRequest {

    /**
     * Both values are required because the handler calls equals on each, so a null set or language
     * throws NullPointerException.
     */
    private String set;
    private String lang;

    /**
     * Needed for JsonFactory.
     */
    LoadDefaultMailTemplatesRequest() {
    }

    public String getSet() {
        return set;
    }

    public String getLang() {
        return lang;
    }
}
