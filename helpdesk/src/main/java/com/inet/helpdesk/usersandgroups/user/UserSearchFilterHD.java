/*
 * Restricts which users the logged-in user may find and open, based on the configured user access
 * filter. Both methods first require a logged-in account. They then exempt holders of the
 * dispatcher or users-and-groups admin permission. Everyone else is limited to users of the same
 * location in mode 1, or to their own group plus every team they supervise in mode 2.
 * customizeUserSearch narrows a search by adding conditions to its expression, while
 * checkCanSeeUserDetails applies the same rule to one user and signals denial by throwing
 * AccessDeniedException. Any other configured value adds no limit.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.UserSearchFilter;

import java.util.List;
import java.util.Objects;

/**
 * Filter the user for self service access
 *
 */
public class UserSearchFilterHD implements UserSearchFilter
{
  /**
   * Mode selector: 1 limits to the same location, 2 to own and supervised groups, any other value
   * to nothing extra.
   */
  private static final ConfigValue<Integer> USER_ACCESS_FILTER = new ConfigValue<>( HDConfigKeys.USER_ACCESS_FILTER );

  @Override
  public void customizeUserSearch( SearchCommand command )
  {
    // Without a logged-in account there is no location or group to compare against, so the search
    // is refused instead of running unfiltered.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if( currentUser == null )
    {
      throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn );
    }
    // dispatchers and those with access rights to manage users should be able to search all users
    if( !SystemPermissionChecker.hasAnyPermission( currentUser, new Permission[] { HdPermissions.DISPATCHER, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN } ) )
    {
      // 1: same client only
      if( USER_ACCESS_FILTER.get() == 1 )
      {
        // Mode 1 example: a user whose location ID is 4 only gets results whose "location" equals
        // 4.
        command.getSearchExpression()
               .add( new SearchCondition( "location",
                                          SearchCondition.SearchTermOperator.Equals,
                                          currentUser.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) );
      }
      // 2: own group and groups where the user is supervisor
      else if( USER_ACCESS_FILTER.get() == 2 )
      {

        // The conditions are ORed and then added as one expression: a user in group 3 who
        // supervises teams 5 and 7 gets groupid = 3 OR 5 OR 7.
        OrSearchExpression supervisorGroupsOrExpression = new OrSearchExpression();
        supervisorGroupsOrExpression.add( new SearchCondition( "groupid",
                                                               SearchCondition.SearchTermOperator.Equals,
                                                               currentUser.getValue( HDUsersAndGroups.FIELD_CLASS_ID ) ) );
        // With an empty list the OR holds only the own-group condition, so the user still sees
        // their own group.
        List<UserClassVO> supervisorGroups = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( currentUser.getID() );
        if( !supervisorGroups.isEmpty() )
        {
          for( UserClassVO group : supervisorGroups )
          {
            supervisorGroupsOrExpression.add( new SearchCondition( "groupid",
                                                                   SearchCondition.SearchTermOperator.Equals,
                                                                   Integer.valueOf( group.getId() ) ) );
          }
        }

        command.getSearchExpression().add( supervisorGroupsOrExpression );

      }
    }
  }

  /**
   * Returning normally grants access; any refusal is an AccessDeniedException.
   */
  @Override
  public void checkCanSeeUserDetails( UserAccount user )
  {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if( currentUser == null )
    {
      throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn );
    }
    // dispatchers and those with access rights to manage users should be able to see all users
    if( !SystemPermissionChecker.hasAnyPermission( currentUser, new Permission[] { HdPermissions.DISPATCHER, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN } ) )
    {
      // 1: same client only
      if( USER_ACCESS_FILTER.get() == 1 )
      {
        // Objects.equals also treats two absent location values as equal, so they count as the
        // same location.
        if( !Objects.equals( user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ),
                             currentUser.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) )
        {

          throw new AccessDeniedException( HelpDeskUserManager.MSG.getMsg( "cannotAccessUserFromOtherClient" ), BaseErrorCode.forbidden );
        }
      }
      // 2: own group and groups where the user is supervisor
      else if( USER_ACCESS_FILTER.get() == 2 )
      {
        // A user in the same group passes at once, without loading the supervised teams.
        if( !Objects.equals( user.getValue( HDUsersAndGroups.FIELD_CLASS_ID ),
                             currentUser.getValue( HDUsersAndGroups.FIELD_CLASS_ID ) ) )
        {
          List<UserClassVO> supervisorGroups = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( currentUser.getID() );
          if( !supervisorGroups.isEmpty() )
          {
            for( UserClassVO group : supervisorGroups )
            {
              // Example: own group 3, supervising 5 and 7; a user in group 7 matches here and
              // returns, a user in group 9 falls through to the exception. The ID is boxed to
              // Integer because Objects.equals is false for an Integer against any other type.
              if( Objects.equals( user.getValue( HDUsersAndGroups.FIELD_CLASS_ID ),
                                  Integer.valueOf( group.getId() ) ) )
              {
                return;
              }
            }
          }
          // Reached when the user is in neither the own group nor any supervised team, including
          // when the current user supervises none.
          throw new AccessDeniedException( HelpDeskUserManager.MSG.getMsg( "cannotAccessUserFromOtherClient" ), BaseErrorCode.forbidden );
        }
      }
    }
  }
}
