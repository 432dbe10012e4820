/*
 * Defines the ad hoc data view template for tickets with status ID bounds 300 and 399, prefiltered
 * on the close date over the last three months and grouped by resource GUID. The filter and the
 * grouping are each dropped when their ticket field is not visible, which leaves an empty
 * DataFilter or an empty grouping list.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A adhoc dataview template containing all closed tickets
 */
public class DataView_Tickets_closed extends DataView_TicketsWithUser {

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_closed"; //$NON-NLS-1$
	}

	@Override
	public @Nullable DataFilter getPreselectedFilter() {
		List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_CLOSE_DATE.getKey())) {
			DataView_Tickets_all.addFilterLastThreeMonths("TicketAdhoc." + Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), //$NON-NLS-1$
					filter);
		}
		return new DataFilter(filter);
	}

	@Override
	protected List<GroupData> getPreselectedGrouping() {
		if (ticketFieldIsVisible(Tickets.FIELD_RESOURCE_GUID.getKey())) {
			return List.of(new GroupData("TicketAdhoc." + Tickets.FIELD_RESOURCE_GUID.getKey(), SortOrder.ASCENDING)); //$NON-NLS-1$
		}
		return List.of();
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		// This single range condition on status ID is the only template-specific restriction, with
		// both bounds passed as strings.
		return List.of(new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
				DataFilter.Operation.inrange, String.valueOf(300),
				String.valueOf(399)));
	}
}
