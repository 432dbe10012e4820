/*
 * Defines the ad hoc data view template for tickets with status ID bounds 100 and 299 that also
 * meet a startswith condition on TicketAdhoc.dispatchingreastepid, grouped by resource GUID when
 * that field is visible. It defines no preselected filter of its own, so the inherited one
 * applies.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A adhoc dataview template containing all open tickets
 */
public class DataView_Tickets_open extends DataView_TicketsWithUser {

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_open"; //$NON-NLS-1$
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
		// The status range passes two bounds, while the startswith entry passes null as its second
		// value.
		return List.of(//
				new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
						DataFilter.Operation.inrange, String.valueOf(100),
						String.valueOf(299)),
				new DataFilter.DataFilterEntry("TicketAdhoc.dispatchingreastepid", DataFilter.Operation.startswith, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
