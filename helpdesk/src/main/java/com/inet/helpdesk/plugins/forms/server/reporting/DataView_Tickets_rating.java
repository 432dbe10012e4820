/*
 * Ad-hoc reporting data view over closed tickets, built around rating fields. It adds defaults for
 * grouping, chart category, chart data fields and table columns only where the superclass supplies
 * none. Every chosen column is first checked with ticketFieldIsVisible, so hidden fields are
 * skipped. Rating fields are found by scanning the registered TicketField extensions for a
 * FieldTypeRating type, in the order the extension manager returns them.
 */
package com.inet.helpdesk.plugins.forms.server.reporting;

import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_closed;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for the rating dataview.
 */
public class DataView_Tickets_rating extends DataView_Tickets_closed {

  /**
   * The maximum amount of rating columns to display.
   */
  public static final int MAX_RATINGS_COLUMNS_DEFAULT = 3;

  @Override
  @Nonnull
  public String getExtensionName() {
    return "Tickets_ratings";
  }


  @Override
  @Nullable
  public String getDescription() {
    return FormsServerPlugin.MSG.getMsg("Dataview_rating_description");
  }

  @Override
  public String getDisplayName() {
    return FormsServerPlugin.MSG.getMsg("Dataview_rating");
  }

  @Override
  protected List<GroupData> getPreselectedGrouping() {
    // Groups by resource only if that field is visible; otherwise the view starts with no
    // grouping.
    if (ticketFieldIsVisible(Tickets.FIELD_RESOURCE_GUID.getKey())) {
      return List.of(new GroupData("TicketAdhoc." + Tickets.FIELD_RESOURCE_GUID.getKey(),
                                   SortOrder.ASCENDING));
    }

    return List.of();
  }

  @Override
  @Nullable
  public <T> T get(@Nonnull RendererPropertyKey<T> key) {
    @Nullable
    T value = super.get(key);
    if (value != null) {
      return value;
    }
    if (key == CHART_CATEGORY) {
      // If the resource field is hidden, the code falls through and reaches the final return null
      // for this key.
      if (ticketFieldIsVisible(Tickets.FIELD_RESOURCE_GUID.getKey())) {
        return (@Nullable T)new GroupData("TicketAdhoc." + Tickets.FIELD_RESOURCE_GUID.getKey(),
                                          SortOrder.ASCENDING);
      }
    }
    // The chart takes at most two visible ratings, a limit separate from
    // MAX_RATINGS_COLUMNS_DEFAULT. With four visible ratings, only the first two are used.
    if (key == CHART_DATA_FIELDS) {
      List<DataField> ratingsColumns = new ArrayList<>();
      for (var field : DynamicExtensionManager.getInstance().get(TicketField.class)) {
        if (field.getFieldType() instanceof FieldTypeRating) { // the field is a rating
          if (ticketFieldIsVisible(field.getKey())) { // the rating is not hidden
            ratingsColumns.add(new DataField("TicketAdhoc." + field.getKey(),
                                             new SummaryOperation(1, 0, null),
                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL));
            if (ratingsColumns.size() == 2) {
              break;
            }
          }
        }
      }
      // With no visible rating fields this returns an empty array, not null.
      return (@Nullable T)ratingsColumns.toArray(new DataField[ratingsColumns.size()]);
    }
    // Reached for every key the superclass left null and that has no default here.
    return null;
  }

  @Override
  @Nonnull
  protected List<TableColumnData> getPreselectedColumns() {
    // The column order is ticket id, inquiry date, subject, then the rating columns; each is added
    // only if visible.
    List<TableColumnData> displayedFields = new ArrayList<>();
    if (ticketFieldIsVisible(Tickets.ATTRIBUTE_TICKET_ID.getKey())) {
      displayedFields.add(new TableColumnData("TicketAdhoc."
          + Tickets.ATTRIBUTE_TICKET_ID.getKey(), AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of()));
    }
    if (ticketFieldIsVisible(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey())) {
      displayedFields.add(new TableColumnData("TicketAdhoc."
          + Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM, List.of()));
    }
    if (ticketFieldIsVisible(Tickets.FIELD_SUBJECT.getKey())) {
      displayedFields.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_SUBJECT.getKey()));
    }

    // We add only the first three rating columns whose rating is not hidden.
    int ratingCount = 0;
    for (var field : DynamicExtensionManager.getInstance().get(TicketField.class)) {
      if (field.getFieldType() instanceof FieldTypeRating) { // the field is a rating
        if (ticketFieldIsVisible(field.getKey())) { // the rating is not hidden
          displayedFields.add(new TableColumnData("TicketAdhoc." + field.getKey(),
                                                  AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL,
                                                  List.of(new SummaryOperation(1, 0, null))));
          ratingCount++;
          // Hidden ratings do not count toward the limit. With five visible ratings, the first
          // three are added and the loop stops.
          if (ratingCount == MAX_RATINGS_COLUMNS_DEFAULT) {
            break;
          }
        }
      }
    }

    return displayedFields;
  }
}
