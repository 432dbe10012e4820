/*
 * Edits, moves or deletes a form folder in one request. After the folder is found, the payload's
 * new name and parent decide the action. An empty name deletes the folder. A different parent
 * moves and renames it. Otherwise only its name and sharings are updated. A missing parent means
 * the root folder.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.EditOrDeleteFolderRequest;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

/**
 * Changes the properties of a folder or removes it
 */
public class EditOrDeleteFormFolder extends AbstractTicketFormsHandler<EditOrDeleteFolderRequest, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, EditOrDeleteFolderRequest payload )
    throws IOException
  {
    String folderId = payload.getFolderId();
    if( StringFunctions.isEmpty( folderId ) )
    {
      // An empty folder id is treated as a cancelled dialog, and nothing changes.
      return null; // cancelled
    }
    GUID folderGuid = GUID.valueOf( folderId );
    FormsManager ticketFormManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    FormDir folder = ticketFormManager.getFolder( folderGuid );
    // Unlike CopyFormFolder, an unknown folder is reported to the client as an error.
    if( folder == null )
    {
      throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "error.folderDoesNotExist" ) );
    }

    String newFolderName = payload.getFolder().getName();
    String parentFolderId = payload.getParentFolderId();
    GUID newParent;
    // An empty parent id means the root folder. For example, a folder at root edited with no
    // parent sent keeps the same parent and is only updated.
    if( StringFunctions.isEmpty( parentFolderId ) )
    {
      newParent = ticketFormManager.getRootFolderID();
    }
    else
    {
      newParent = GUID.valueOf( parentFolderId );
    }

    try
    {
      // The name is checked first, so an empty name deletes the folder even when a different
      // parent is also sent.
      if( StringFunctions.isEmpty( newFolderName ) )
      {
        ticketFormManager.deleteFolder( folderGuid );
      }
      else if( !Objects.equals( folder.getParentId(), newParent ) )
      {
        // A move passes only the new name, so any sharings in the payload are not applied on this
        // path.
        ticketFormManager.moveFolder( folderGuid, newParent, newFolderName );
      }
      else
      {
        // Reached when the parent is unchanged; it renames the folder and replaces its sharings.
        ticketFormManager.updateFolder( folderGuid, payload.getFolder().getName(), payload.getFolder().getSharings() );
      }
    }
    catch( IllegalArgumentException exc )
    {
      // Argument errors from delete, move or update reach the client as their message.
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
    return "ticketforms.editordeletefolder";
  }
}
