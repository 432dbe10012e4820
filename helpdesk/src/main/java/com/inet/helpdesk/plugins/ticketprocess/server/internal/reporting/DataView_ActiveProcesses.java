/*
 * Defines a reporting data view over tickets that reuses the general ticket view and presets a
 * filter, a grouping and columns for tickets that belong to a process. Each preset touches a
 * ticket field only when ticketFieldIsVisible accepts its key, so hidden fields shrink the presets
 * instead of breaking them. Every column name carries the "TicketAdhoc." prefix. The grouping uses
 * the main-ticket column that ProcessTicketDataSourceExtension adds to the ticket data source, and
 * that extension's getColumnData supplies its values.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.reporting;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_all;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.shared.model.Status;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a DataView for a ActiveProcesses
 */
public class DataView_ActiveProcesses extends DataView_Tickets_all {

  @Nonnull
  @Override
  public String getExtensionName() {
    // Returned as the extension name; unlike the display name and description below, it is not
    // looked up in the message bundle.
    return "ActiveProcesses";
  }

  @Nullable
  @Override
  public String getDescription() {
    return TicketProcessManager.MSG.getMsg("dataview.activeprocesses.description");
  }

  @Override
  public String getDisplayName() {
    return TicketProcessManager.MSG.getMsg("dataview.activeprocesses.name");
  }

  /**
   * @inheritDoc
   * Preselected datafilters for dataview
   */
  @Nullable
  @Override
  public DataFilter getPreselectedFilter() {
      // Only one inner list is added, so both entries below sit in the same group; if neither
      // field is visible, the filter holds one empty group.
      List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
      // The display value of Status.BEENDEN becomes the label of the LocalizedKey, while the key
      // actually compared is the string "300".
      String displayValue = StatusManager.getInstance().get(Status.BEENDEN).getDisplayValue();
      List<DataFilter.DataFilterEntry> andList = new ArrayList();
      if (ticketFieldIsVisible(Tickets.ATTRIBUTE_STATUS_ID.getKey())) {
        // Keeps tickets whose status id is less than 300.
        andList.add(new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), DataFilter.Operation.lessthan, new LocalizedKey(String.valueOf(300), displayValue), null));
      }
      if (ticketFieldIsVisible(TicketProcessManager.ATTRIBUTE_PROCESS.getKey())) {
        // Added only when the process field is visible; otherwise the preset filter restricts by
        // status alone.
        andList.add(new DataFilter.DataFilterEntry("TicketAdhoc." + TicketProcessManager.ATTRIBUTE_PROCESS.getKey(), DataFilter.Operation.notequals, new LocalizedKey("", ""), null));
      }
    filter.add(andList);
    return new DataFilter(filter);
  }

  @Override
  protected List<GroupData> getPreselectedGrouping() {

   List<GroupData> list = new ArrayList();

    // Grouping by process name first and then by main ticket id puts the tickets of each process
    // instance together under their process.
    if (ticketFieldIsVisible(TicketProcessManager.ATTRIBUTE_PROCESS.getKey())) {
      list.add(new GroupData("TicketAdhoc." + TicketProcessManager.ATTRIBUTE_PROCESS.getKey(), SortOrder.ASCENDING));
    }
    // Added without a visibility check, unlike the process grouping. The column comes from
    // ProcessTicketDataSourceExtension and holds ticket ids, so it is formatted as an integer.
    list.add(new GroupData("TicketAdhoc." + ProcessTicketDataSourceExtension.COLUMN_PROCESS_MAIN_TICKET_ID, SortOrder.ASCENDING, AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER));
   return list;
  }

  /**
   * @inheritDoc
   * list of preselected columns
   */
  @Nonnull
  @Override
  protected List<TableColumnData> getPreselectedColumns() {
    // Columns are appended in this order: id, inquiry date, subject, status, activity. Each is
    // skipped when its field is not visible.
    List<TableColumnData> list = new ArrayList();
    if (ticketFieldIsVisible(Tickets.ATTRIBUTE_TICKET_ID.getKey())) {
      list.add(new TableColumnData("TicketAdhoc." + Tickets.ATTRIBUTE_TICKET_ID.getKey(), AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of()));
    }
    if (ticketFieldIsVisible(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey())) {
      list.add(new TableColumnData("TicketAdhoc." + Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM, List.of()));
    }
    if (ticketFieldIsVisible(Tickets.FIELD_SUBJECT.getKey())) {
      list.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_SUBJECT.getKey()));
    }
    if (ticketFieldIsVisible(Tickets.ATTRIBUTE_STATUS_ID.getKey())) {
      list.add(new TableColumnData("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey()));
    }
    if (ticketFieldIsVisible(TicketProcessManager.ATTRIBUTE_ACTIVITY.getKey())) {
      list.add(new TableColumnData("TicketAdhoc." + TicketProcessManager.ATTRIBUTE_ACTIVITY.getKey()));
    }
    return list;
  }

}
