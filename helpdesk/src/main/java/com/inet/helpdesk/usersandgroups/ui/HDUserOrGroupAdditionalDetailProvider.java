/*
 * Builds extra detail entries shown for a user account. When the "dataimport" plugin is loaded and
 * the user has a non-empty import ID, each configured user import whose UID equals that ID adds
 * one entry. Each entry has a localized "imported" label naming the import and a link under the
 * server root URL to that import's page. Groups get no details.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetail;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides details about the user, e.g. the source where a user was imported from.
 *
 */
public class HDUserOrGroupAdditionalDetailProvider implements UserOrGroupAdditionalDetailProvider {

	@Override
	public List<UserOrGroupAdditionalDetail> getAdditionalUserDetails(UserAccount user) {
		List<UserOrGroupAdditionalDetail> result = new ArrayList<>();

		// The connector is only looked up while the plugin is loaded; without it the list stays
		// empty.
		if ( ServerPluginManager.getInstance().isPluginLoaded( "dataimport" ) ) {

			// check if the user is an imported one
			String importID = (String)user.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
			// A null or empty import ID means the user was not imported, so an empty list is
			// returned.
			if ( importID != null && importID.length() > 0 ) {
				DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
				UserImportConfigInfoMap userImports = dataImportConnector.getUserImports();
				Set<Map.Entry<String, UserImportConfigInfo>> entrySet = userImports.entrySet();
				// Every matching import adds its own entry, so two imports with the same UID would
				// give two entries.
				for( Map.Entry<String, UserImportConfigInfo> entry : entrySet )
				{
					UserImportConfigInfo uici = entry.getValue();
					if ( importID.equals( uici.getUid() ))
					{
						// The link is the root URL plus "dataimport/import/" plus the import ID;
						// for ID "abc" that is root + "dataimport/import/abc".
						result.add( new UserOrGroupAdditionalDetail( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.userdetails.imported", uici.getName() ),
								SessionStore.getRootURL() + "dataimport/import/" + importID ) );
					}
				}
			}
		}

		return result;
	}

	@Override
	public List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails(UserGroupInfo group) {
		// Callers get null here, not an empty list, so they must handle null for groups.
		return null;
	}

}
