/*
 * Grants actions to users and groups by merging action ids into their allowed-actions field.
 * initDefaultAllowedActions seeds fixed sets for the all-users group, the supporters group and a
 * standard group named Dispatcher. allowFreeLinkingAction finds every group and user holding the
 * free linking permission and grants each of them action -35. Both paths end in addAllowedActions,
 * which reads the current set, adds the ids and writes the whole set back, so existing entries are
 * kept and repeated ids have no effect.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.actions;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Set the default allowed actions to groups and
 * give the holders of the free linking permission the corresponding action.
 */
public class DefaultAllowedActionsSetup
{

  /**
   * Adds default allowed actions to the all users group, the supporters group and the dispatcher group.
   */
  public static void initDefaultAllowedActions()
  {
    SetupLogger.LOGGER.info( "[Init] Set default allowed actions for all groups" );

    // Ids granted to all users. They are added to whatever the group already allows rather than
    // replacing it.
    Integer[] actionIDs = new Integer[]{ 4,
                                         -12,
                                         7 };

    addAllowedActionsToGroup( UsersAndGroups.GROUPID_ALLUSERS, Arrays.asList( actionIDs ) );

    // Every action returned by getAll(true) goes to the supporters group, except id -34, which the
    // filter below removes.
    List<ActionVO> actions = ActionManager.getInstance().getAll( true );

    // All actions except -34
    List<Integer> supporterIDs = actions.stream().filter( ( action ) -> action.getId() != -34 )
                                        .map( FieldVO::getId )
                                        .collect( Collectors.toList() );

    addAllowedActionsToGroup( HDUsersAndGroups.GROUPID_SUPPORTERS, supporterIDs );

    // The dispatcher group is looked up by name and standard type. If no such group exists, it is
    // skipped without error and nothing is granted for it.
    UserGroupInfo dispatcherGroup = UserGroupManager.getInstance().getGroup( "Dispatcher", UsersAndGroups.GROUPTYPE_STANDARD );
    if( dispatcherGroup != null )
    {
      addAllowedActionsToGroup( dispatcherGroup.getID(), Arrays.asList( new Integer[]{ 5,
                                                                                       -7,
                                                                                       2 } ) );
    }
  }

  private static void addAllowedActionsToGroup( GUID groupID, Collection<Integer> actionIDs )
  {
    // Wraps the group id in a Hash so that groups and users share one update path.
    Hash hash = Hash.forGroup( groupID );
    addAllowedActions( hash, actionIDs );
  }

  private static void addAllowedActions( Hash hash, Collection<Integer> actionIDs )
  {
    // The hash type decides the storage. Users go through UserManager and the user field; any
    // other type is treated as a group and goes through UserGroupManager and the group field.
    if( hash.getType() == Type.user )
    {
      Set<Integer> allowedActions = UserManager.getInstance().getUserAccount( hash.getId() )
                                               .getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS );
      // Adding to a Set ignores ids already present, so calling this twice with the same ids
      // changes nothing.
      allowedActions.addAll( actionIDs );

      MutableUserData userData = new MutableUserData();
      // Only the allowed-actions field is put into the update, and it carries the merged set, old
      // entries plus new ids.
      userData.put( (UserField)HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, allowedActions );
      SetupLogger.LOGGER.info( "Update Allowed Actions for User " + hash.getId() );
      UserManager.getInstance().updateUserData( hash.getId(), userData );
    }
    else
    {
      SetupLogger.LOGGER.info( "Update Allowed Actions for Group " + hash.getId() );
      Set<Integer> allowedActions = UserGroupManager.getInstance().getGroup( hash.getId() )
                                                    .getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
      allowedActions.addAll( actionIDs );

      MutableUserGroupData data = new MutableUserGroupData();
      data.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, allowedActions );
      UserGroupManager.getInstance().updateGroupData( hash.getId(), data );
    }
  }

  private static List<Hash> getHashesWithPermission( Permission permission )
  {
    List<Hash> results = new ArrayList<Hash>();

    // Groups are matched by checking their own permission set directly.
    for( UserGroupInfo group : UserGroupManager.getInstance().getAllGroups() )
    {
      if( group.getPermissions().contains( permission ) )
      {
        results.add( Hash.forGroup( group.getID() ) );
      }
    }

    // Users are found through the user search engine with one condition: the permissions field
    // equals the permission key. It is wrapped in a one-element OR expression to build the
    // command.
    OrSearchExpression orCondition = new OrSearchExpression();
    orCondition.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey() ) );
    Set<GUID> fileResultSet = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( new SearchExpression[]{ orCondition } ) );
    // A user who holds the permission and also belongs to a matching group is returned both as a
    // user hash and through the group hash. The Set merge makes the repeat harmless.
    fileResultSet.stream().forEach( guid -> results.add( Hash.forUser( guid ) ) );

    return results;
  }

  public static void allowFreeLinkingAction()
  {
    // Uses the permission stored by the FreeLinkingActionMigration constructor. Each holder gets
    // action -35 merged into its allowed actions.
    for( Hash h : getHashesWithPermission( FreeLinkingActionMigration.freeLinkingPermission ) )
    {
      addAllowedActions( h, Collections.singleton( -35 ) );
    }
  }
}
