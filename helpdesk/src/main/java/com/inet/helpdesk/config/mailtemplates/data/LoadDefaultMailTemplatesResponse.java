package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;

import java.util.ArrayList;

/**
 * Represents the response with the list of loaded {@link MailTemplateDescription}.
 * Now in the client the {@link MailTemplateDescription} will be displayed as a select list from the
 * which the user can load a default template, if he wish.
 */
@JsonData
public class LoadDefaultMailTemplatesResponse {
    /**
     * Holds only the defaults with no copy in the given set and language, so it is empty when
     * every default already has a copy.
     */
    private ArrayList<MailTemplateDescription> defaultMailTemplatesDescription;
    private String set;
    private String lang;
    private String langDisplayName;
    private String setDisplayName;
    /**
     * The font values come from the server default font, and the size carries its unit, so size 12
     * is sent as "12pt".
     */
    private String fontname;
    private String fontsize;

    public LoadDefaultMailTemplatesResponse(ArrayList<MailTemplateDescription> defaultMailTemplatesDescription,
            String set, String lang) {
        this.defaultMailTemplatesDescription = defaultMailTemplatesDescription;
        this.set = set;
        this.lang = lang;
    }

    /**
     * Display names are set after construction and stay null unless the handler calls these
     * setters.
     */
    public void setLangDisplayName(String langDisplayName) {
        this.langDisplayName = langDisplayName;
    }

    public void setSetDisplayName(String setDisplayName) {
        this.setDisplayName = setDisplayName;
    }

    public void setDefaultFontName(String fontname) {
        this.fontname = fontname;
    }
    
    public void setDefaultFontSize(String fontsize) {
        this.fontsize = fontsize;
    }
}
