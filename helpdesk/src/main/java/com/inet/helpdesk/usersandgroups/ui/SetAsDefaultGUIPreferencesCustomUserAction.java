/*
 * Offers a user-management action that copies the chosen account's client-setting field values
 * into stored defaults. The action is offered only for a non-null, active account while the caller
 * holds the users-and-groups admin permission. Running it collects the fields from every
 * registered UserFieldsWithClientSettings plugin and hands them, with the account, to the shared
 * manager, which stores the account's values as JSON on the all-users group.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class SetAsDefaultGUIPreferencesCustomUserAction implements CustomUserAction
{
  @Override
  public String getActionKey()
  {
    return "setasdefaultguipreferences";
  }

  @Override
  public boolean isAvailable( UserAccount userAccount )
  {
    if( userAccount == null )
    {
      return false;
    }
    // The permission is checked for the current caller, not for the target account.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
    {
      return false;
    }
    return userAccount.isActive();
  }

  @Override
  public String getActionLabel()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.customuseraction.setAsDefaultGUIPreferences" );
  }

  @Override
  public void performUserAction( UserAccount userAccount )
      throws ClientMessageException
  {
    ArrayList<UserField<String>> userProperties = new ArrayList<>();
    List<UserFieldsWithClientSettings> userFieldsProviders = ServerPluginManager.getInstance()
                                                                                .get( UserFieldsWithClientSettings.class );
    for( UserFieldsWithClientSettings provider : userFieldsProviders )
    {
      userProperties.addAll( provider.getUserFieldsWithClientSettings() );
    }

    // Only the stored defaults change here; the values kept on other user accounts are left
    // untouched.
    UserFieldsWithClientSettingManager.getInstance().saveUserFieldValues( userProperties, userAccount );
  }
}
