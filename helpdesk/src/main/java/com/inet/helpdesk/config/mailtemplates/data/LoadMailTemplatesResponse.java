package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the response with the list of loaded {@link MailTemplateDescription}.
 * Now in the client the {@link MailTemplateDescription} will be displayed as a select list from the
 * which the user can load a template, if he wish.
 */
@JsonData
public class LoadMailTemplatesResponse {
    private List<MailTemplateDescription> templates;
    /**
     * The list starts empty, so this field is not null unless setAvailableLang receives null;
     * LoadMailTemplates fills it with the set's languages.
     */
    private List<String> availablelang = new ArrayList<>();

    public LoadMailTemplatesResponse(List<MailTemplateDescription> templates) {
        this.templates = templates;
    }

    public void setAvailableLang(List<String> availablelang) {
        this.availablelang = availablelang;
    }
}
