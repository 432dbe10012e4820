/*
 * Creates a new quickticket folder under a given parent, or updates an existing folder's name and
 * selected members, and returns the folder's id. A null folder id in the request selects creation;
 * otherwise the existing folder is updated in place.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.SaveQuickTicketFolderRequest;
import com.inet.helpdesk.plugins.quickticket.client.config.data.SaveQuickTicketFolderResponse;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and updates quickticket folders
 */
public class SaveQuickTicketFolder extends ServiceMethod<SaveQuickTicketFolderRequest, SaveQuickTicketFolderResponse> {


  @Override
  public String getMethodName() {
    return "quickticket.savequickticketfolder";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public SaveQuickTicketFolderResponse invoke( HttpServletRequest req, HttpServletResponse resp, SaveQuickTicketFolderRequest payload ) throws IOException {

    QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
    List<UsersOrGroupsSelection.SelectedMember> selectedMembers = null;
    if(payload.getUsersOrGroupsSelection() != null){
      selectedMembers = payload.getUsersOrGroupsSelection().getSelectedMembers();
    }
    // A missing selection becomes an empty member list, so both create and update always receive a
    // non-null list.
    if(selectedMembers == null){
      selectedMembers = new ArrayList<>(  );
    }
    // the request triggers one of two actions: If folderId is null, create a new folder (child of parentId)
    // otherwise, update an existing folder
    GUID changedOrCreateFolder = payload.getFolderId();
    if( payload.getFolderId() == null ) {
      // The id generated for the new folder becomes the response value.
      changedOrCreateFolder = quickTicketManager.createFolder( payload.getParentId(), payload.getFolderName(), selectedMembers );
    }
    else {
      // The existing folder is looked up so that its current parent is kept. The request's parent
      // id is used only when creating a folder.
      QuickTicketFolderStructureVO.NodeVO folder = quickTicketManager.getFolderStructure().find( payload.getFolderId() );
      quickTicketManager.updateFolder( QuickTicketFolderVO.create( folder.getFolder().getParentID(), payload.getFolderId(), payload.getFolderName(), selectedMembers ) );
    }

    // The response carries either the newly generated id or the id that was sent in.
    return new SaveQuickTicketFolderResponse( changedOrCreateFolder );
  }

}
