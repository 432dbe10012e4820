/*
 * Defines the ad hoc data view template for tickets with status ID 400 or above, prefiltered on
 * the inquiry date over the last three months when that field is visible. It does not override
 * grouping, so the inherited grouping applies.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.adhoc.server.api.dataview.DataFilter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A adhoc dataview template containing all deleted tickets
 */
public class DataView_Tickets_deleted extends DataView_TicketsWithUser {

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_deleted"; //$NON-NLS-1$
	}

	@Override
	public @Nullable DataFilter getPreselectedFilter() {
		List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey())) {
			DataView_Tickets_all.addFilterLastThreeMonths("TicketAdhoc." + Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), //$NON-NLS-1$
					filter);
		}
		return new DataFilter(filter);
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		// greaterthanequals takes a single bound, so the second value is null.
		return List.of(new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
				DataFilter.Operation.greaterthanequals, String.valueOf(400), null));
	}
}
