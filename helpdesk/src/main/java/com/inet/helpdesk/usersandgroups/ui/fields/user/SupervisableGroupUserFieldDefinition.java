package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The supervisableGroup UserField shows the groups for which the current user has supervisor permission
 */
public class SupervisableGroupUserFieldDefinition extends SelectUserFieldDefinition<Integer> implements HDUserFieldDefinition
{

  /**
   * Constructs the field.
   *
   * @param prio the prio of the field in the group
   */
  public SupervisableGroupUserFieldDefinition( int prio )
  {
    super( "user.masterdata", HDUsersAndGroups.FIELD_GROUP_ID, prio );
  }

  /**
   * Get the value of the field for the UserTab.
   *
   * @param userAccount that is edited. It can be {@code null}.
   * @return the actual value of the field.
   */
  public SelectOption getValue( UserAccount userAccount )
  {
    Integer value = null;
    if( userAccount != null )
    {
      value = userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
    }

    // This restriction applies only when CONFIG_MANDANTEN is 2 and the user has neither the
    // users-and-groups manager nor the dispatcher permission.
    if( HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
        && !SystemPermissionChecker.checkAccess( new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER } ) )
    {
      // the current user is no administrator. The value is the group of the current user
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentUserAccount != null )
      {
        value = currentUserAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
      }
    }

    if( value == null )
    {
      value = HDUsersAndGroups.FIELD_GROUP_ID.getDefaultValue();
    }
    // The default value may itself be null, so 0 ('no group') is the final fallback and toString()
    // below never sees null.
    if( value == null )
    {
      value = 0;
    }

    Map<Integer, String> supervisableGroups = HDUsersAndGroups.FIELD_GROUP_ID.getSearchTag().getMapData();
    // The label comes from the search tag's map and is null when the id is not in that map, for
    // example 0 or a removed group.
    return new SelectOption( value.toString(), supervisableGroups.get( value ) );
  }

  /**
   * Get the select options displayed in a dropdown on the UserTab.
   *
   * @param userAccount current editable {@link UserAccount} or {@code null}
   * @param searchTerm only options containing this string or all if {@code null}.
   * @param currentSize the current size of the option list, see {@link SelectOptionResult#getOptions()}.
   * @param chunkSize the max number of options to return
   * @return the select options
   */
  public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
  {
    UserGroupDataAccess userGroupDataAccess = ServerPluginManager.getInstance().getSingleInstance( UserGroupDataAccess.class );
    Map<Integer, String> supervisableGroups;
    try
    {
      // If loading fails, the result is an empty option list rather than an error.
      supervisableGroups = userGroupDataAccess.getAllDisplayNames( true );
    }
    catch( IOException e )
    {
      supervisableGroups = new HashMap<>();
    }

    if( HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
        && !SystemPermissionChecker.checkAccess( new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER } ) )
    {
      // the current user is no administrator. Only the group of the current user and the groups supervised by the current user are offered
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      // Without a current user, a restricted caller is offered no groups at all.
      if( currentUserAccount == null )
      {
        supervisableGroups.clear();
      }
      else
      {
        // Allowed ids are the user's own group plus every group the user supervises. Duplicates
        // collapse in the set.
        HashSet<Integer> groupIDs = new HashSet<>();
        Integer supervisorGroup = currentUserAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );

        if( supervisorGroup != null )
        {
          groupIDs.add(supervisorGroup);
        }

        List<UserGroupVO> groupsWhereUserIsSupervisor = UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor( currentUserAccount.getID() );
        groupIDs.addAll( groupsWhereUserIsSupervisor.stream().map( g -> g.getId() ).collect( Collectors.toSet() ) );
        // Removing through keySet() drops the matching entries from the map itself, leaving only
        // the allowed groups.
        supervisableGroups.keySet().removeIf( key -> !groupIDs.contains( key ) );
      }
    }
    return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, supervisableGroups );
  }

  /**
   * Converts the String value to the field type T with the SearchTag of the defining UserField.
   *
   * @param value the above value to convert
   * @return the converted value in the defined type of the UserField
   */
  @Override
  public Integer convertFromString( String value )
  {
    if( !StringFunctions.isEmpty( value ) )
    {
      Json json = new Json();
      SelectOption option = json.fromJson( value, SelectOption.class );

      try
      {
        return Integer.valueOf( option.getValue() );
      }
      catch( NumberFormatException e )
      {
        // nothing needs to happen
      }
    }

    // 0 is equivalent to 'no group'
    return 0;
  }

  /**
   * Get the the representation for the client. Default implementation returns an instance of {@link SelectFieldValue} with options.
   *
   * @param userAccount the user to get the display value
   * @return the display value
   */
  @Override
  public SelectFieldValue getFieldValue( UserAccount userAccount )
  {
    SelectFieldValue result = super.getFieldValue( userAccount );

    boolean enabled = isEnabled();
    // Only existing accounts are locked. When creating a user (userAccount null), a restricted
    // user can still pick from the filtered options.
    if( userAccount != null && HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
        && !SystemPermissionChecker.checkAccess( new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER } ) )
    {
      // the current user is no administrator and may not change the group of an existing user
      enabled = false;
    }
    result.setEnabled( enabled );

    return result;
  }

  /**
   * This method is called to test if the field can be edited in the batch edit.
   *
   * @return {@code true} if the value should be editable in the batch editor
   */
  public boolean isBatchEditable()
  {
    // Batch editing is always allowed, even though a single existing user's field may be disabled
    // for restricted users.
    return true;
  }
}
