/*
 * Answers a search in the template list. It fetches the stored templates for a set and language,
 * turns them into descriptions and narrows them by the search term, then attaches the languages
 * available in that set.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesResponse;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This handler is called for loading the list of the existing templates
 * connected to the current set and language.
 */
public class LoadMailTemplates extends ServiceMethod<LoadMailTemplatesRequest, LoadMailTemplatesResponse> {

    @Override
    public String getMethodName() {
        return "mailtemplates.loadmailtemplates";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public LoadMailTemplatesResponse invoke(HttpServletRequest req, HttpServletResponse resp, LoadMailTemplatesRequest payload) throws IOException {
        ArrayList<String> listTemplates = MailTemplatesManager.listTemplates(payload.getSet(), payload.getLang());
        // Conversion must come before filtering because the filter takes the description list. The
        // filter's result is not assigned, so any narrowing happens to this list in place.
        ArrayList<MailTemplateDescription> templates = MailTemplatesHelper.templateStringToDescription(listTemplates, payload.getSet(), payload.getLang());
        MailTemplatesHelper.filterTemplateDescriptions(payload.getSearchTerm(), templates);
        LoadMailTemplatesResponse mailTemplatesResponse = new LoadMailTemplatesResponse(templates);
        // Languages are listed for the set alone; neither the requested language nor the search
        // term limits them.
        mailTemplatesResponse.setAvailableLang(MailTemplatesManager.listLanguages(payload.getSet()));
        return mailTemplatesResponse;
    }

}
