package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A adhoc dataview template containing all inquiries
 */
public class DataView_Tickets_inquiries extends DataView_TicketsWithUser {

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_inquiries"; //$NON-NLS-1$
	}

	@Override
	protected List<GroupData> getPreselectedGrouping() {
		// The location field belongs to the user table, so visibility is checked with
		// HDReporting.userFieldIsVisible rather than ticketFieldIsVisible.
		if (HDReporting.userFieldIsVisible(HDUsersAndGroups.FIELD_LOCATION_ID)) {
			return List.of(
					new GroupData("UserAdhoc." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), SortOrder.ASCENDING)); //$NON-NLS-1$
		}
		return List.of();
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		// The status range 0 to 299 includes the whole 100–299 range of the open template.
		return List.of(//
				new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
						DataFilter.Operation.inrange, String.valueOf(0),
						String.valueOf(299)),
				new DataFilter.DataFilterEntry("TicketAdhoc.dispatchingreastepid", DataFilter.Operation.equals, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
