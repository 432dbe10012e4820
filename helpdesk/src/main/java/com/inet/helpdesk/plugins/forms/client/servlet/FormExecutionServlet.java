/*
 * Serves the Angular page that runs a form, at the "/forms" path, and registers the three service
 * methods that page calls. Before serving, handleGet reads the path either as encoded execution
 * info (form and ticket GUIDs) or as a plain form GUID, and checks that the form can be applied. A
 * login-required denial is rethrown, other access denials and argument errors still serve the
 * page, and any other failure becomes a ClientMessageException. The HTML template is then served
 * with its scripts.
 */
package com.inet.helpdesk.plugins.forms.client.servlet;

import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.client.handler.execution.ExecuteFormHandler;
import com.inet.helpdesk.plugins.forms.client.handler.execution.GetSelectOptions_Form;
import com.inet.helpdesk.plugins.forms.client.handler.execution.LoadFormData;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This servlet is the entry point for the angular forms execution implementation.
 *
 */
public class FormExecutionServlet extends AngularApplicationServlet {

    /**
     * Standard Constructor
     */
    public FormExecutionServlet() {
        super("/forms");
        // Each registered service method can be called by the execution page's client code.
        addServiceMethod(new LoadFormData());
        addServiceMethod(new ExecuteFormHandler());
        addServiceMethod(new GetSelectOptions_Form());
    }

    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String pathInfo,
            HashMap<String, String> replace) throws IOException {

        // Checking the access by decoded form execution info from a path.

        if (!StringFunctions.isEmpty(pathInfo)) {

            // Stripping one trailing slash lets "X/" decode the same way as "X".
            if (pathInfo.endsWith("/")) {
                pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
            }

            // Both ids start as null so that a path that cannot be parsed skips the access check
            // below.
            GUID formId = null;
            GUID ticketId = null;

            // The outer catch handles an IllegalArgumentException from decoding or from the GUID
            // fallback; formId then stays null and the page is served unchecked.
            try {
                try {
                    // Decode execution info.
                    FormExecutionInfo formExecutionInfo = FormExecutionInfo.decodeFormExecutionInfo(pathInfo);

                    formId = formExecutionInfo.getFormGUID();
                    // For a plain-GUID path this line is never reached, so ticketId stays null and
                    // the access check runs against the form alone.
                    ticketId = formExecutionInfo.getTicketGUID();

                } catch (IOException ex) {
                    // Trying to get formId without decoding for backward compatibility.
                    formId = GUID.valueOf(pathInfo);
                }

            } catch (IllegalArgumentException ex) {
                // A malformed path is only logged at debug level, not reported to the client.
                HDLogger.debug(ex);
            }

            if (formId != null) {

                // An IllegalArgumentException from the check is ignored, so the page is still
                // served.
                try {
                    // Checking the access by formId and ticketId (optional).
                    FormsManager.getInstance().checkCanApplyForm(formId, ticketId);

                } catch (IllegalArgumentException e) {
                    // Do nothing.
                } catch (AccessDeniedException ex) {
                    // Only the login-required denial propagates; any other AccessDeniedException
                    // falls through and the page is served anyway.
                    if (ex.getErrorCode() == BaseErrorCode.UserLoginRequired.getErrorCodeNumber()) {
                        throw ex;
                    }
                    // or stay on page.
                } catch (Exception ex) {
                    // Any other failure is wrapped so the client receives the original message.
                    throw new ClientMessageException(ex.getMessage(), ex);
                }

            }
        }

        // Create new ModuleMetaData for html template.
        ModuleMetaData moduleMetaData = new ModuleMetaData(getPath(),
                getClass().getResource("/com/inet/helpdesk/plugins/forms/client/html/formExecution.html"));
        // Set page name to display in header.
        moduleMetaData.setName(FormsServerPlugin.MSG_CLIENT.getMsg("ticketForms.execute"));
        // Add scripts.
        moduleMetaData.addJsPath("ticket.basic.js");
        // The scripts are added in this order, after the basic ticket script.
        moduleMetaData.addJsPath("ticketform.execution.js");
        moduleMetaData.addJsPath("helpdesk.attachmentdisplay.js");

        // No template properties are set; the map is passed empty.
        Map<String, String> properties = new HashMap<String, String>();

        // Include the html template.
        AngularContentService.serveTemplate(request, response, properties, moduleMetaData);
    }

}
