/*
 * Offers a user action, available only for active accounts, that stores the chosen user's current
 * properties as the default through the server data connector. A connector failure is logged and
 * rethrown as a client message with user friendly text, so the caller gets a readable error
 * instead of the server exception.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Set the actual settings a user as default.
 *
 */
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
		// A null account yields false instead of failing on isActive.
		if( userAccount == null )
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
	public void performUserAction( UserAccount userAccount ) throws ClientMessageException
	{
		try
		{
			// Each call fetches the connector as the single registered instance from the plugin
			// manager. The user id is derived from the account.
			ServerDataConnector sdc = ((ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class ));
			sdc.saveUserPropertiesAsDefault( HDUsersAndGroups.getUserID( userAccount ) );
		}
		catch( ServerDataException e )
		{
			UsersAndGroups.LOGGER.error( e );
			throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
		}
	}
}
