/*
 * Reports which actions one user account is allowed and where each permission comes from. invoke
 * rejects group hashes, looks up the account, and fills a map from action ID to the list of
 * sources granting it: first the account itself, then each group the user belongs to.
 * Administrator-type groups contribute every action known to ActionManager instead of their
 * configured set. The response pairs that map with the full action model list, which is built with
 * empty selections and includes supporter actions only when the user is a supporter.
 */
package com.inet.helpdesk.usersandgroups.ui.effectiveactions;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsItemGroup;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionSource;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionsRequestData;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EffectiveActionsHandler extends ServiceMethod<EffectiveActionsRequestData, EffectiveActionsResponseData>
{

  @Override
  public String getMethodName()
  {
    return "usersandgroupsmanager_effectiveactions";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public EffectiveActionsResponseData invoke( HttpServletRequest req, HttpServletResponse resp, EffectiveActionsRequestData request )
      throws IOException
  {
    Hash hash = request.getHash();
    // Only user hashes are served; a group hash ends the call with an access-denied message.
    if( hash.getType() == Type.group )
    {
      throw new ClientMessageException( "Access denied" );
    }

    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    UserAccount userAccount = userManager.getUserAccount( hash.getId() );
    // An unknown account ID yields a null response instead of an error.
    if( userAccount == null )
    {
      return null;
    }
    Set<Integer> userActions = userAccount.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS );

    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
    Set<UserGroupInfo> groupsForUser = userGroupManager.getGroupsForUser( hash.getId() );

    boolean showSupporterActions = HDUsersAndGroups.isSupporter(userAccount);
    // The model list carries no selected actions; which actions apply comes only from the
    // effectivePermissions map.
    List<AllowedActionsItemGroup> allActions = AllowedActionsFieldValue.createModelList(Collections.emptySet(), Collections.emptySet(), showSupporterActions);
    HashMap<Integer, ArrayList<EffectiveActionSource>> effectivePermissions = new HashMap<>();

    // The account's own entry is added before the groups, so it comes first in every list it
    // appears in. For example, action 5 set on the user and on group A gives [user, A].
    addActionsToEffectiveActions( hash, userAccount.getDisplayName(), userActions, effectivePermissions );
    for( UserGroupInfo userGroupInfo : groupsForUser )
    {
      Hash currentHash = new Hash( Type.group, userGroupInfo.getID() );
      addPermissionsToEffectivePermissions( currentHash, userGroupInfo, effectivePermissions );
    }

    return new EffectiveActionsResponseData( allActions, effectivePermissions );
  }

  private void addPermissionsToEffectivePermissions( Hash hash, UserGroupInfo userGroupInfo,
                                                     HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions )
  {
    Set<Integer> permissions = userGroupInfo.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );

    if( userGroupInfo.getType() != null && userGroupInfo.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) )
    {
      // Collecting into a set means each action ID is added only once for the admin group.
      Set<Integer> allActions = ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toSet());
      addActionsToEffectiveActions( hash, userGroupInfo.getDisplayName(), allActions, effectiveActions ); // administrator groups get all actions
    }
    else
    {
      addActionsToEffectiveActions( hash, userGroupInfo.getDisplayName(), permissions, effectiveActions ); // otherwise use the configured actions
    }
  }

  private void addActionsToEffectiveActions( Hash hash, String displayName, Set<Integer> allowedActions,
                                                     HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions )
  {
    // A new source object is appended per action, so a user reached through several groups gets
    // one list entry per group granting that action.
    for( Integer actionId : allowedActions )
    {
      EffectiveActionSource effectivePermissionSource = new EffectiveActionSource( hash, displayName );

      ArrayList<EffectiveActionSource> list = effectiveActions.get( actionId );
      // The list for an action is created lazily when its first source arrives.
      if( list == null )
      {
        list = new ArrayList<>();
        effectiveActions.put( actionId, list );
      }
      list.add( effectivePermissionSource );
    }
  }
}
