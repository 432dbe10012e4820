/*
 * Handles a rename request by looking up the folder in the manager's current folder structure,
 * then writing it back with the new label. Doing the lookup first means an unknown id fails with a
 * client message instead of reaching the update.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.RenameFolderRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Rename a folder in quick tickets.
 */
public class RenameFolder extends ServiceMethod<RenameFolderRequest, Void> {

  @Override
  public String getMethodName() {
    return "quickticket.renamefolder";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, RenameFolderRequest requestData ) throws IOException {
    final QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    // A null result means no node in the structure has this id.
    QuickTicketFolderStructureVO.NodeVO folder = quickTicketManager.getFolderStructure().find( requestData.getId() );
    if( folder == null ) {
      // The message text is resolved from the plugin's client message bundle.
      throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.foldernotfound" ) );
    }

    // The folder is rebuilt from its existing parent id, the requested id and the new label, so
    // the update keeps it under the same parent.
    quickTicketManager.updateFolder( QuickTicketFolderVO.create( folder.getFolder().getParentID(), requestData.getId(), requestData.getLabel() ) );
    return null;
  }
}
