/*
 * Defines the ad hoc data view template over tickets with status IDs between 0 and 399, grouped by
 * status and prefiltered on the inquiry date. It also holds the static helper
 * addFilterLastThreeMonths, which the other ticket views call to build their default date filter.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A adhoc dataview template containing all tickets
 */
public class DataView_Tickets_all extends DataView_TicketsWithUser {

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_all"; //$NON-NLS-1$
	}

	/**
	 * Create template specific filter criterion
	 * 
	 * @param column of date added to filter
	 * @param filter list to add filter criterion
	 */
	public static void addFilterLastThreeMonths(String column, List<List<DataFilter.DataFilterEntry>> filter) {
		// show last 3 Months
		ZonedDateTime start = ZonedDateTime.now();
		// Moves back to day 1 of the current month while keeping the time of day. On 17 May at
		// 14:30, getDayOfMonth() - 1 is 16, which gives 1 May at 14:30; on the 1st, nothing is
		// subtracted.
		start = start.minusDays(start.getDayOfMonth() - 1);
		// Going back two months gives 1 March at 14:30, and end adds three months to give 1 June
		// at 14:30, so the range covers the current month and the two before it.
		start = start.minusMonths(2);
		ZonedDateTime end = start.plusMonths(3);
		// The bounds are epoch milliseconds as strings (epoch seconds times 1000, so sub-second
		// precision is dropped), and the entry is added as its own inner list.
		filter.add(
				List.of(new DataFilter.DataFilterEntry(column, DataFilter.Operation.inrange,
						String.valueOf(start.toEpochSecond() * 1000),
						String.valueOf(end.toEpochSecond() * 1000))));
	}

	@Override
	public @Nullable DataFilter getPreselectedFilter() {
		List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
		// The filter is added only when the inquiry date is visible; otherwise the DataFilter is
		// empty.
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey())) {
			addFilterLastThreeMonths("TicketAdhoc." + Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), filter); //$NON-NLS-1$
		}
		return new DataFilter(filter);
	}

	@Override
	protected List<GroupData> getPreselectedGrouping() {
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_STATUS_ID.getKey())) {
			return List.of(new GroupData("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), SortOrder.ASCENDING)); //$NON-NLS-1$
		}
		return List.of();
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		return List.of(new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
				DataFilter.Operation.inrange, String.valueOf(0), String.valueOf(399)));
	}
}
