/*
 * Creates a form folder from the request's name and sharings under the given parent, or under the
 * root when no parent is sent. It returns a description of the new folder built from the request
 * data and the id assigned by createFolder.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.CreateFolderRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.CreateFolderResponse;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Creates a new form folder
 */
public class CreateFolder extends AbstractTicketFormsHandler<CreateFolderRequest, CreateFolderResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public CreateFolderResponse handle( HttpServletRequest req, HttpServletResponse resp, CreateFolderRequest payload )
    throws IOException
  {
    FormsManager ticketFormManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    GUID parentFolder;
    // A null or empty parent id puts the new folder at the root.
    if( StringFunctions.isEmpty( payload.getParentFolderId() ) )
    {
      parentFolder = ticketFormManager.getRootFolderID();
    }
    else
    {
      parentFolder = GUID.valueOf( payload.getParentFolderId() );
    }
    // The id of the created folder comes from createFolder and is the only value in the response
    // that is not copied from the request.
    GUID createFolderGuid =
      ticketFormManager.createFolder( new FormDir( payload.getFolder().getName(), parentFolder,
                                                   payload.getFolder().getSharings() ) );
    // The description reuses the requested name and sharings instead of reading the stored folder
    // back, and both boolean flags are set to false.
    FormFolderDescription folder = new FormFolderDescription( createFolderGuid.toString(),
                                                              payload.getFolder().getName(), false, false,
                                                              payload.getFolder().getSharings() );
    return new CreateFolderResponse( folder );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.createfolder";
  }
}
