package com.inet.helpdesk.usersandgroups.ui;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a custom user action to save and reset the GUI preferences of the selected user.
 *
 */
public class ResetAndSetAsDefaultGUIPreferencesCustomUserAction implements CustomUserAction {

	@Override
	public String getActionKey() {
		return "resetandsetasdefaultguipreferences";
	}

	/**
	 * Always reports unavailable and has no label; performUserAction does not check availability
	 * itself.
	 */
	@Override
	public boolean isAvailable(UserAccount user) {
		return false;
	}

	@Override
	public String getActionLabel() {
		return null;
	}

	/**
	 * Collects the user fields with client settings of all providers and lets the manager save and reset their
	 * values for the given user.
	 */
	@Override
	public void performUserAction(UserAccount user) throws ClientMessageException {
		// Fields from all providers are gathered into one list and handed over in a single call.
		// Duplicates across providers are not removed.
		ArrayList<UserField<String>> userProperties = new ArrayList<>();
		List<UserFieldsWithClientSettings> udp = ServerPluginManager.getInstance().get(UserFieldsWithClientSettings.class);
		for (UserFieldsWithClientSettings provider : udp) {
			userProperties.addAll(provider.getUserFieldsWithClientSettings());
		}
		UserFieldsWithClientSettingManager.getInstance().saveAndResetUserFieldValues(userProperties, user);
	}
}
