/*
 * Prepares the data for the Quickticket folder edit dialog. With no folder id in the payload it
 * returns an empty response; otherwise it loads the folder through the QuickTicketManager and
 * copies the folder's id, name and parent id into the response. Both paths attach a
 * users-or-groups selection, which falls back to the all-users group when no folder permission is
 * stored. For an existing folder the caller must be logged in and must map to a helpdesk user,
 * otherwise a client message is thrown and no response is returned.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateOrEditQuickTicketFolderRequest;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateOrEditQuickTicketFolderResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ServiceMethod that retrieves a specific Quickticket Folder or generates an empty Folder object based on request's
 * folderId.
 *
 */
public class CreateOrEditQuickTicketFolder extends ServiceMethod<CreateOrEditQuickTicketFolderRequest, CreateOrEditQuickTicketFolderResponse> {

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getMethodName() {
    return "quickticket.createoreditquickticketfolder";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public CreateOrEditQuickTicketFolderResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull CreateOrEditQuickTicketFolderRequest payload ) throws IOException {
    final String folderId = payload.getFolderId();
    final CreateOrEditQuickTicketFolderResponse createOrEditQuickTicketFolderResponse;
    // A null folder id selects the create branch; any non-null id goes through the lookup and
    // fails there if no folder matches it.
    if( folderId != null ) {
      final GUID folderGuid = GUID.valueOf( folderId );
      final QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

      final QuickTicketFolderVO folder = quickTicketManager.getFolder( folderGuid );
      // An unknown id is reported before the user checks below, so the not-found message wins even
      // for a caller who would also be denied.
      if( folder == null ) {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.quickticket.edit.foldernotfound" ) );
      }

      // The response is built before the access checks; if either check throws, it is discarded
      // and never sent.
      createOrEditQuickTicketFolderResponse = new CreateOrEditQuickTicketFolderResponse( folder.getID(), folder.getFolderName(), folder.getParentID() );
      final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentUserAccount == null ) {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.quickticket.edit.folderaccessdenied" ) );
      }
      var hdUserID = HDUsersAndGroups.getUserID( currentUserAccount.getID() );
      // -1 means the account has no helpdesk user, which is rejected the same way as having no
      // account at all.
      if( hdUserID == -1 ) {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.quickticket.edit.folderaccessdenied" ) );
      }

      List<UsersOrGroupsSelection.SelectedMember> folderPermission = folder.getFolderPermission();
      // A folder without stored permissions is shown as open to the all-users group, the same
      // default the create branch uses.
      if(folderPermission == null) {
        folderPermission = Collections.singletonList( new UsersOrGroupsSelection.SelectedMember( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
      }
      UsersOrGroupsSelection usersOrGroupsSelection = new UsersOrGroupsSelection( folderPermission );
      createOrEditQuickTicketFolderResponse.setUsersOrGroupsSelection( usersOrGroupsSelection );
    } else {
      // Creating needs no folder lookup and no user check here; only the all-users group is
      // preselected.
      createOrEditQuickTicketFolderResponse = new CreateOrEditQuickTicketFolderResponse();
      UsersOrGroupsSelection usersOrGroupsSelection = new UsersOrGroupsSelection( Collections.singletonList( new UsersOrGroupsSelection.SelectedMember( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ) );
      createOrEditQuickTicketFolderResponse.setUsersOrGroupsSelection( usersOrGroupsSelection );
    }

    return createOrEditQuickTicketFolderResponse;
  }

}
