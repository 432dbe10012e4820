/*
 * Exposes a client-callable service method that gets the shared QuickTicketManager and asks it to
 * create a folder under the requested parent with the requested label. Nothing is returned to the
 * caller.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateFolderRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Inserts a folder into the quick tickets folders.
 */
public class CreateFolder extends ServiceMethod<CreateFolderRequest, Void> {

  @Override
  public String getMethodName() {
    // Name under which the client invokes this handler.
    return "quickticket.createfolder";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, CreateFolderRequest requestData ) throws IOException {
    final QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    // Parent id and label are forwarded unchecked; the third argument is always null here.
    quickTicketManager.createFolder( requestData.getParentId(), requestData.getLabel(), null );
    return null;
  }
}
