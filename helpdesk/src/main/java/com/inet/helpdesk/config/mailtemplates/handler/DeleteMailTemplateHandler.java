/*
 * Service method that deletes the mail templates matching a name, set and language taken from the
 * payload. It hands the removal to the mail template manager and returns no body.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.DeleteMailTemplateRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler is called to delete the mail template.
 * The templates with specified properties will deleted.
 */
public class DeleteMailTemplateHandler extends ServiceMethod<DeleteMailTemplateRequest, Void> {

    @Override
    public String getMethodName() {
        return "mailtemplates.deletemailtemplate";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, DeleteMailTemplateRequest payload) throws IOException {
        // Arguments go in name, set, language order, and none is checked for null here, so a
        // missing field reaches the manager unchanged.
        MailTemplatesManager.deleteTemplates(payload.getName(), payload.getSet(), payload.getLang());

        return null;
    }

}
