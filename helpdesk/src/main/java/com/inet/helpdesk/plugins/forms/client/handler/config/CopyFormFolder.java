/*
 * Copies a form folder under a new parent folder. An empty folder id or an unknown folder ends the
 * request quietly. A missing parent falls back to the root folder, and argument errors from the
 * copy are returned to the client as messages.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.CopyFolderRequest;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles the copy command
 */
public class CopyFormFolder extends AbstractTicketFormsHandler<CopyFolderRequest, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, CopyFolderRequest payload )
    throws IOException
  {
    String folderId = payload.getFolderId();
    if( StringFunctions.isEmpty( folderId ) )
    {
      // An empty id is treated as a cancelled dialog, and nothing is copied or reported.
      return null; // cancelled
    }
    GUID folderGuid = GUID.valueOf( folderId );
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    FormDir folder = formsManager.getFolder( folderGuid );
    // An unknown folder is ignored silently rather than reported as an error, unlike in
    // EditOrDeleteFormFolder.
    if( folder == null || folderGuid == null )
    {
      return null; // lets ignore this
    }

    GUID newParentFolderId = GUID.valueOf( payload.getParentFolderId() );
    // When the parent id yields no GUID, the copy is placed under the root folder.
    if( newParentFolderId == null )
    {
      newParentFolderId = formsManager.getRootFolderID();
    }

    try
    {
      formsManager.copyFolder( folderGuid, newParentFolderId );
    }
    catch( IllegalArgumentException exc )
    {
      // The IllegalArgumentException's message is passed to the client unchanged.
      throw new ClientMessageException( exc.getMessage(), exc );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.copyfolder";
  }
}
