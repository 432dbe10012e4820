/*
 * Supplies the access list and localized labels for predefined ticket data views. Both texts are
 * looked up in ITicketDataSourceConfiguration.MSG with keys built from getExtensionName: for
 * example, "Tickets_open" gives "Dataview_Tickets_open" and "Dataview_Tickets_open_description".
 * Each extension name therefore needs matching message keys.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PredefinedTemplateDataViewDefaults;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Template dataview defaults
 *
 */
public abstract class TemplateDataViewDefaultsHD extends PredefinedTemplateDataViewDefaults {

	@Override
	public @Nonnull DataViewAccessList getAccessList() {
		// The first set is empty, and the second holds only the supporters group ID.
		return new DataViewAccessList(Set.of(), Set.of(HDUsersAndGroups.GROUPID_SUPPORTERS));
	}

	@Override
	public @Nullable String getDescription() {
		return ITicketDataSourceConfiguration.MSG.getMsg("Dataview_" + getExtensionName() + "_description"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public @Nonnull String getDisplayName() {
		return ITicketDataSourceConfiguration.MSG.getMsg("Dataview_" + getExtensionName()); //$NON-NLS-1$
	}
}
