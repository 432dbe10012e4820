/*
 * Moves a form into another folder of the form tree. It requires a form id; an empty folder id
 * means the root folder. Argument errors raised by the move are passed back to the client as a
 * displayable message.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.MoveFormRequest;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service endpoint to move a form in the tree structure.
 */
public class MoveForm extends AbstractTicketFormsHandler<MoveFormRequest, Void> {

  @Override
  public String getMethodName() {
    return "ticketforms.moveform";
  }

  @Override
  public Void handle(HttpServletRequest req, HttpServletResponse resp, MoveFormRequest payload) throws IOException {
    // Gets the manager from the plugin manager rather than through FormsManager.getInstance.
    FormsManager formManager = ServerPluginManager.getInstance().getSingleInstance(FormsManager.class);
    if (StringFunctions.isEmpty(payload.getFormId())) {
      throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg("ticketforms.form.move.error.noform"));
    }

    GUID formId = new GUID(payload.getFormId());
    // An empty folder id moves the form to the root folder.
    GUID folder = StringFunctions.isEmpty(payload.getFolderId()) ? formManager.getRootFolderID() : new GUID(payload.getFolderId());

    try {
      formManager.moveForm(formId, folder);
    } catch (IllegalArgumentException exc) {
      // Keeps the original message and cause.
      throw new ClientMessageException(exc.getMessage(), exc);
    }

    // The call returns no data.
    return null;
  }
}
