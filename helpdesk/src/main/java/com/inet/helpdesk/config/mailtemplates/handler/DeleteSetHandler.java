/*
 * Service method that removes the set named in the payload through the mail template manager and
 * returns no body; it shares its request type with the handler that creates sets.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditSetRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler is called to delete a set.
 */
public class DeleteSetHandler extends ServiceMethod<EditSetRequest, Void> {

    @Override
    public String getMethodName() {
        return "mailtemplates.deleteset";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, EditSetRequest payload) throws IOException {
        // Only the set name is read from the payload, and it is not validated here.
        MailTemplatesManager.removeSet(payload.getSet());

        return null;
    }

}
