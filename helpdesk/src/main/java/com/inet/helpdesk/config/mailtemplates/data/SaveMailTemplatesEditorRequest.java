package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for saving the mail templates editor.
 * The name, the set, the language and the data of the mail template will passed to the server.
 */
@JsonData
public class SaveMailTemplatesEditorRequest {
    /**
     * Name, language and set identify the template being saved.
     */
    private String name;
    private String lang;
    private String set;
    private String htmlData;
    private String textData;
    private String htmlSubject;
    private String textSubject;
    /**
     * Each change flag is false when the client omits it and is sent apart from the data it refers
     * to.
     */
    private boolean textChanged;
    private boolean htmlChanged;
    /**
     * The editor response sends this same flag to the client as isGenerated.
     */
    private boolean isTextGenerated;

    /**
     * Needed for JsonFactory.
     */
    SaveMailTemplatesEditorRequest() {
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

    public String getHtmlData() {
        return htmlData;
    }

    public String getTextData() {
        return textData;
    }

    public String getHtmlSubject() {
        return htmlSubject;
    }

    public String getTextSubject() {
        return textSubject;
    }

    public boolean isTextChanged() {
        return textChanged;
    }

    public boolean isHtmlChanged() {
        return htmlChanged;
    }

    public boolean isTextGenerated() {
        return isTextGenerated;
    }
}
