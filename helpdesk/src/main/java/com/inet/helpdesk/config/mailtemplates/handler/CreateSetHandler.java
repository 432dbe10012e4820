/*
 * Service method that takes a set name from the request payload and hands it to the mail template
 * manager to be added as a new set; it returns no body.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditSetRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler is called to create a new set.
 */
public class CreateSetHandler extends ServiceMethod<EditSetRequest, Void> {

    @Override
    public String getMethodName() {
        return "mailtemplates.createset";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, EditSetRequest payload) throws IOException {
        // No check on a null, empty or duplicate name happens here before the call.
        MailTemplatesManager.addSet(payload.getSet());

        return null;
    }

}
