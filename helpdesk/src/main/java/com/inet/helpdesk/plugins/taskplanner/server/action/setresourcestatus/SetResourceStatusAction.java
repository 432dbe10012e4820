/*
 * Sets the status text of a help desk resource as a task planner result action; the job results it
 * receives are ignored. handle runs under the task owner's account when that owner is neither the
 * privileged account nor already the current user. It then resolves the resource, requires an
 * active resource group and write permission, validates the text and writes it only when it
 * differs from the stored value. getTaskExecution supplies the owner. Every exception raised
 * inside the try block reaches the caller as a TaskExecutionException, and any owner scope is
 * closed afterwards.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.setresourcestatus;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Task planner action to set the status text of a resource.
 */
public class SetResourceStatusAction extends ResultAction
{
  /**
   * Raw resource reference as configured; it becomes a GUID only at run time through
   * HDTaskPlannerUtils.resolveResourceID, and a value that does not resolve fails as resource not
   * found.
   */
  private final String resourceValue;

  /**
   * Text to store; it is compared with the current value, where a missing stored value counts as
   * the empty string.
   */
  private final String statusText;

  /**
   * Passed to TaskPlanner to look up the running execution whose owner the action acts for.
   */
  @Nullable
  private final GUID taskID;

  /**
   * Creates a new action instance.
   *
   * @param resourceValue the resource reference
   * @param statusText the target status text
   * @param taskID the executed task, if known
   */
  public SetResourceStatusAction( String resourceValue, String statusText, @Nullable GUID taskID )
  {
    this.resourceValue = resourceValue;
    this.statusText = statusText;
    this.taskID = taskID;
  }

  /**
   * The scope is closed by hand in finally instead of try-with-resources because it is only
   * created in one branch.
   */
  @SuppressWarnings("resource")
  @Override
  protected void handle( List<JobResultContainer> jobResultList ) throws TaskExecutionException
  {
    setProgress( 0 );
    UserAccountScope userAccountScope = null;
    try
    {
      TaskExecution execution = getTaskExecution();
      // Without a known execution the current user counts as owner, so no scope is opened.
      GUID taskOwner = execution == null ? UserManager.getInstance().getCurrentUserAccountID() : execution.getOwnerId();
      // run as the task owner if it differs from the current user
      if( taskOwner != null && !taskOwner.equals( UserManager.PRIVILEGED_ACCOUNT_ID )
        && !taskOwner.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
      {
        // Must be opened before the permission checks below, which read the current user account.
        userAccountScope = UserAccountScope.create( taskOwner );
      }

      GUID resourceID = HDTaskPlannerUtils.resolveResourceID( resourceValue );
      UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
      UserGroupInfo resource = resourceID == null ? null : groupManager.getGroup( resourceID );
      // A null GUID, an unknown group, an inactive group or a group of any type other than
      // RESOURCE all end here.
      if( resource == null || !resource.isActive() || !HDUsersAndGroups.RESOURCE.equals( resource.getType() ) )
      {
        throw new IllegalArgumentException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.ResourceNotFound" ) );
      }

      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      // Either the global resource read/write permission or write permission in this one resource
      // is enough; with no current user both are false and access is denied.
      boolean hasGlobalResourcePermission =
        currentUser != null && SystemPermissionChecker.hasAnyPermission( currentUser, HdPermissions.TICKET_RESOURCES_READ_WRITE );
      boolean hasResourcePermission =
        currentUser != null && HDUsersAndGroups.hasWritePermissionInResource( currentUser.getID(), resource );
      if( !hasGlobalResourcePermission && !hasResourcePermission )
      {
        throw new IllegalArgumentException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.AccessDenied" ) );
      }

      try
      {
        // Any runtime failure from the field validator is rethrown with a localized message,
        // keeping the original as cause.
        HDUsersAndGroups.RES_FIELD_STATUS_TEXT.validate( statusText );
      }
      catch( RuntimeException e )
      {
        throw new IllegalArgumentException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.InvalidStatus" ), e );
      }

      String currentStatusText = resource.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT );
      // Treating null as empty means that clearing with "" on a resource that has no status stores
      // nothing.
      if( currentStatusText == null )
      {
        currentStatusText = "";
      }
      if( !Objects.equals( currentStatusText, statusText ) )
      {
        MutableUserGroupData mutableUserGroupData = new MutableUserGroupData();
        mutableUserGroupData.put( HDUsersAndGroups.RES_FIELD_STATUS_TEXT, statusText );
        // Only the status field goes into the update, so other resource fields are left as they
        // are.
        groupManager.updateGroupData( resourceID, mutableUserGroupData );
      }

      setProgress( 100 );
    }
    catch( Exception e )
    {
      // Also catches the IllegalArgumentExceptions thrown above, so the task planner sees
      // GenericExecutionError with the cause attached.
      throw new TaskExecutionException( e, TaskPlannerCodes.GenericExecutionError );
    }
    finally
    {
      if( userAccountScope != null )
      {
        // Runs on success and failure alike, so the owner's account does not stay active after the
        // action.
        userAccountScope.close();
      }
    }
  }

  @Nullable
  protected TaskExecution getTaskExecution()
  {
    // Protected so subclasses can supply the execution; a null result makes handle use the current
    // user as owner.
    return TaskPlanner.getInstance().getTaskExecution( taskID );
  }
}
