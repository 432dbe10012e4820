/*
 * Lets the logged-in user change the status text of resource groups through a service call. The
 * request maps resource GUID strings to new texts. invoke first checks every entry: login, a
 * parsable ID, an active resource-type group, write permission and field validation. Only then
 * does it write the texts that differ from the stored ones. Any failing entry throws a
 * ClientMessageException with a localized message before a single group is updated. The private
 * factories build those exceptions, and PendingUpdate carries each queued write from the check
 * loop to the write loop.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UsersAndGroupsMSG;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Updates the status texts of the requested resources for "My Resources" of the currently logged in user
 */
public class UpdateMyResourcesHandler extends ServiceMethod<MyResourcesUpdateRequestData, Void>
{

  @Override
  public String getMethodName()
  {
    return "usersandgroupsmanager_updatemyresources";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest request,
                      HttpServletResponse response,
                      MyResourcesUpdateRequestData input )
      throws ClientMessageException
  {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if( currentUser == null )
    {
      throw new ClientMessageException( UsersAndGroupsMSG.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
    }
    if( input == null || input.getStatusTexts() == null )
    {
      throw invalidRequest();
    }

    Map<String, String> requestedStatusTexts = input.getStatusTexts();
    // An empty map is accepted as a no-op and skips every group lookup.
    if( requestedStatusTexts.isEmpty() )
    {
      return null;
    }

    UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
    // Holders of the global resource read/write permission skip the per-resource write check
    // below.
    boolean globalWrite = SystemPermissionChecker.hasAnyPermission( currentUser,
                                                                    HdPermissions.TICKET_RESOURCES_READ_WRITE );
    List<PendingUpdate> pendingUpdates = new java.util.ArrayList<>();
    for( Map.Entry<String, String> requestedStatusText : requestedStatusTexts.entrySet() )
    {
      GUID resourceID = parseResourceID( requestedStatusText.getKey() );
      String statusText = requestedStatusText.getValue();
      if( statusText == null )
      {
        throw invalidRequest();
      }
      // The same recovery-enabled manager serves this lookup and the later writes.
      UserGroupInfo resource = groupManager.getGroup( resourceID );
      if( resource == null || !resource.isActive() || !HDUsersAndGroups.RESOURCE.equals( resource.getType() ) )
      {
        throw resourceNotFound();
      }
      if( !globalWrite && !HDUsersAndGroups.hasWritePermissionInResource( currentUser.getID(), resource ) )
      {
        throw accessDenied();
      }
      // Any runtime failure from field validation is mapped to the generic invalid-status message,
      // and the underlying exception is dropped.
      try
      {
        HDUsersAndGroups.RES_FIELD_STATUS_TEXT.validate( statusText );
      }
      catch( RuntimeException e )
      {
        throw invalidStatus();
      }
      String currentStatusText = resource.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT );
      // An unset stored text counts as empty, so requesting "" for a resource with no text queues
      // nothing.
      if( currentStatusText == null )
      {
        currentStatusText = "";
      }
      if( !Objects.equals( currentStatusText, statusText ) )
      {
        // Writes are only queued here, so a later entry that fails its checks aborts the call with
        // nothing changed.
        pendingUpdates.add( new PendingUpdate( resourceID, statusText ) );
      }
    }

    // Each write sends a group data object holding only the status field, so no other group values
    // are sent.
    for( PendingUpdate pendingUpdate : pendingUpdates )
    {
      MutableUserGroupData groupData = new MutableUserGroupData();
      groupData.put( HDUsersAndGroups.RES_FIELD_STATUS_TEXT, pendingUpdate.statusText );
      groupManager.updateGroupData( pendingUpdate.resourceID, groupData );
    }
    return null;
  }

  private static GUID parseResourceID( String resourceID ) throws ClientMessageException
  {
    // Null or empty keys, and strings that GUID.valueOf rejects with a runtime exception, both
    // become the invalid-request error.
    if( resourceID == null || resourceID.isEmpty() )
    {
      throw invalidRequest();
    }
    try
    {
      return GUID.valueOf( resourceID );
    }
    catch( RuntimeException e )
    {
      throw invalidRequest();
    }
  }

  private static ClientMessageException invalidRequest()
  {
    return new ClientMessageException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.hd.myResources.error.invalidRequest" ) );
  }

  private static ClientMessageException resourceNotFound()
  {
    return new ClientMessageException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.hd.myResources.error.notFound" ) );
  }

  private static ClientMessageException accessDenied()
  {
    return new ClientMessageException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.hd.myResources.error.accessDenied" ) );
  }

  private static ClientMessageException invalidStatus()
  {
    return new ClientMessageException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.hd.myResources.error.invalidStatus" ) );
  }

  /**
   * Immutable pair of a checked resource ID and its new text, collected in the first loop of
   * invoke.
   */
  private static final class PendingUpdate
  {
    private final GUID resourceID;

    private final String statusText;

    private PendingUpdate( GUID resourceID, String statusText )
    {
      this.resourceID = resourceID;
      this.statusText = statusText;
    }
  }
}
