/*
 * Extends the user search cache so that the master account's indexed data carries every valid
 * action ID. toMap rebuilds the master account with the allowed-actions field filled in before the
 * base class converts it. The constructor subscribes to action creation, so each new action sends
 * a change event for the master account to every registered cache listener.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HelpDeskUserSearchDataCache extends UserSearchDataCache
{

  public HelpDeskUserSearchDataCache( UserPersistence persistence )
  {
    super( persistence );
    ActionCreationNotificator acn = ServerPluginManager.getInstance().getSingleInstance( ActionCreationNotificator.class );
    // Each created action is reported as a delta: old data is empty and new data holds only the
    // allowed-actions key mapped to a one-element set of the new action ID.
    acn.registerListener( actionID -> {
      Map<String, Object> oldData = new HashMap<>();
      Map<String, Object> newData = new HashMap<>();
      newData.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(), Collections.singleton( actionID ) );
      for( SearchDataCacheChangeListener<GUID> listener : getListeners() )
        listener.entryChanged( UserManager.MASTER_ACCOUNT_ID, oldData, newData );
    } );
  }

  @Override
  protected Map<String, Object> toMap( UserAccount userAccount, boolean hasAuthGroupNames )
  {
    // Accounts other than the master pass straight to the base conversion unchanged.
    if( UserManager.MASTER_ACCOUNT_ID.equals( userAccount.getID() ) )
    {
      MutableUserData userData = new MutableUserData();
      for( UserField<Object> field : userAccount.getIncludedFields() )
      {
        userData.put( field, userAccount.getValue( field ) );
      }
      // Written after the field copy, so it replaces any stored allowed-actions value with all
      // valid action IDs.
      userData.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, ActionManager.getInstance().getAllValidIds() );
      // A new account is built from the copied data, keeping the ID, type, timestamps, login
      // settings, permissions and active flag of the original.
      userAccount = UserAccount.create( userAccount.getID(), userAccount.getAccountType(), userAccount.getLastModified(),
                                        userAccount.getLastAccess(), userData, userAccount.getLoginSettings(),
                                        userAccount.getPermissions(), userAccount.isActive() );
    }
    return super.toMap( userAccount, hasAuthGroupNames );
  }

}
