package com.inet.helpdesk.usersandgroups.ui;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 *  Manages the storage of values for UserFields related to client layout settings
 */
public class UserFieldsWithClientSettingManager
{
  private static final UserFieldsWithClientSettingManager manager = new UserFieldsWithClientSettingManager();

  private static Thread thread;

  public static UserFieldsWithClientSettingManager getInstance()
  {
    return manager;
  }

  /**
   * Saves the given Fields and their values to the all-users group as json so that they later can used as default values
   *
   * @param userFields fields to save
   * @param userAccount from whom the values should be retrieved
   */
  public void saveUserFieldValues( ArrayList<UserField<String>> userFields, UserAccount userAccount )
  {
    HashMap<String, String> userFieldValues = new HashMap<>();
    for( UserField<String> field : userFields )
    {
      userFieldValues.put( field.getKey(), userAccount.getValue( field ) );
    }

    UserGroupManager userGroupManager = UserGroupManager.getInstance();
    MutableUserGroupData groupData = new MutableUserGroupData();
    groupData.put( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS, new Json().toJson( userFieldValues ) );
    userGroupManager.updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, groupData );
  }

  /**
   * Returns the UserField value saved in the all-users group or null if no value was found
   *
   * @param field to look for
   * @return value or null
   */
  public String getDefaultValueForUserField( UserField<String> field )
  {
    UserGroupManager userGroupManager = UserGroupManager.getInstance();

    String jsonData = userGroupManager.getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getValue( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
    if( jsonData == null )
    {
      return null;
    }
    HashMap<String, String> fromJson = new Json().fromJson( jsonData, new JsonParameterizedType( HashMap.class, String.class, String.class ) );
    return fromJson.get( field.getKey() );
  }

  /**
   * Saves the given Fields and their values to the all-users group as json so that they later can be used as default values.
   * Also resets the client setting values of all other users in a background thread
   *
   * @param userFields fields to save
   * @param userAccount from whom the values should be retrieved
   */
  public void saveAndResetUserFieldValues( ArrayList<UserField<String>> userFields, UserAccount userAccount )
  {
    saveUserFieldValues( userFields, userAccount );
    ArrayList<UserField<String>> allUserFields = new ArrayList<>();
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    List<@Nonnull UserFieldsWithClientSettings> allUserFieldsSettings =
        ServerPluginManager.getInstance().get( UserFieldsWithClientSettings.class );
    for( UserFieldsWithClientSettings userFieldsWithClientSettings : allUserFieldsSettings )
    {
      allUserFields.addAll( userFieldsWithClientSettings.getUserFieldsWithClientSettings() );
    }

    MutableUserData userData = new MutableUserData();
    for( UserField<String> userField : allUserFields )
    {
      userData.put( userField, null );
    }
    Iterator<GUID> iteratorOverUserAccountIDs = userManager.getIteratorOverUserAccountIDs();
    // a reset is still running
    if( thread != null && thread.isAlive() )
    {
      return;
    }
    thread = new Thread( () -> {
      iteratorOverUserAccountIDs.forEachRemaining( guid -> {
        if( !Objects.equals( guid, userAccount.getID() ) )
        {
          userManager.updateUserData( guid, userData );
        }
      } );
    } );
    thread.setName( "Reset User Layout Settings" );
    thread.setDaemon( true );
    thread.start();
  }
}
