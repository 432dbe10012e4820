/*
 * Service method that removes one language from one set by passing both names from the payload to
 * the mail template manager; it returns no body.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditLangRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler is called to delete a language.
 */
public class DeleteLangHandler extends ServiceMethod<EditLangRequest, Void> {

    @Override
    public String getMethodName() {
        return "mailtemplates.deletelang";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, EditLangRequest payload) throws IOException {
        // Set comes before language in this call, the reverse of the payload's field order, and
        // swapping them would target the wrong names.
        MailTemplatesManager.removeLanguage(payload.getSet(), payload.getLang());
        return null;
    }
}
