package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for editing the templates.
 * A template can be moved or copied to another set and/or language.
 */
@JsonData
public class EditTemplateRequest {
    /**
     * Name, set and language identify one template; unlike MoveMailTemplateRequest, there are no
     * separate target fields.
     */
    private String name;
    private String set;
    private String lang;

    /**
     * Needed for JsonFactory.
     */
    EditTemplateRequest() {
    }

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
