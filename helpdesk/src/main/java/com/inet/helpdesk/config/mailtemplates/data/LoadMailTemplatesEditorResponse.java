/*
 * Carries one template's description, its HTML and text bodies and its two subjects back to the
 * editor. The constructor fixes the template, and every other field keeps its Java default until
 * its setter is called.
 */
package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;

/**
 * Represents the page parameations under the mail page - html part, text part,...
 */
@JsonData
public class LoadMailTemplatesEditorResponse {

    private MailTemplateDescription template;
    private String htmlData;
    private String textData;
    private String htmlSubject;
    private String textSubject;
    /**
     * Stays false unless setIsGenerated is called with true.
     */
    private boolean isGenerated;
    /**
     * These two are filled only through setDefaultFontName and setDefaultFontSize, so both stay
     * null when a caller skips them.
     */
    private String fontname;
    private String fontsize;


    LoadMailTemplatesEditorResponse() {
    }

    public LoadMailTemplatesEditorResponse(MailTemplateDescription template) {
        this.template = template;
    }

    
    public void setHtmlData(String htmlData) {
        this.htmlData = htmlData;
    }
    public void setTextData(String textData) {
        this.textData = textData;
    }
    public void setHtmlSubject(String htmlSubject) {
        this.htmlSubject = htmlSubject;
    }
    public void setTextSubject(String textSubject) {
        this.textSubject = textSubject;
    }
    public void setIsGenerated(boolean isGenerated) {
        this.isGenerated = isGenerated;
    }
    public void setDefaultFontName(String fontname) {
        this.fontname = fontname;
    }
    
    public void setDefaultFontSize(String fontsize) {
        this.fontsize = fontsize;
    }
}
