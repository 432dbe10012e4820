package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for loading the mail templates editor.
 * The name, the language and the set of the mail template will passed to the server.
 */
@JsonData
public class LoadMailTemplatesEditorRequest {

    private String name;
    private String lang;
    /**
     * These are kept apart from lang and set, which name the template being loaded, so each pair
     * can be given separately.
     */
    private String targetlang;
    private String set;
    private String targetset;

    /**
     * Needed for JsonFactory.
     */
    LoadMailTemplatesEditorRequest() {
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public String getSet() {
        return set;
    }

    public String getTargetLang() {
        return targetlang;
    }

    public String getTargetSet() {
        return targetset;
    }
}
