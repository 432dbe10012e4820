/*
 * Registers and describes the series over a ticket's affected assets. getInformation offers a
 * single ticket id text field, prefilled with the {Ticket ID} placeholder. validate accepts any
 * definition that uses trigger placeholders and otherwise requires a positive integer.
 * createInstanceFrom passes the stored text unchanged to AffectedAssetSeries, which resolves it
 * when it runs. The summary and getKeys tell the Task Planner what the series shows and which
 * placeholder keys it provides to later steps.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.affectedasset;

import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.InventoryPlaceholders;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Task Planner series factory for the assets affected by a ticket. */
public class AffectedAssetSeriesFactory extends SeriesFactory<AffectedAssetSeries> {

  /** The extension name. */
  public static final String EXTENSION_NAME = "series.helpdesk.affectedassets";

  /** The referenced ticket id. Plain ids and ticket placeholders are supported. */
  public static final String TICKET_ID = "ticketId";

  public AffectedAssetSeriesFactory() {
    super(EXTENSION_NAME);
  }

  @Override
  public SeriesInfo getInformation(@Nullable GUID taskID) {
    TextField ticketId = new TextField(TICKET_ID, InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.ticketId"));
    // The default value is resolved from the trigger at run time, so a new series follows the
    // triggering ticket without further setup.
    ticketId.setValue("{Ticket ID}");
    return new SeriesInfo(getExtensionName(),
                          InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.name"),
                          InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.description"),
                          AssetTaskPlannerSupport.icon(),
                          "taskplanner.series.affected-assets",
                          List.of(ticketId));
  }

  @Override
  public void validate(@Nonnull SeriesDefinition definition, @Nullable GUID taskID) throws ValidationException {
    // Placeholder values are only known when the task runs, so the id check is skipped here and
    // AffectedAssetSeries repeats it after resolving.
    if (hasTriggerPlaceholders(definition)) {
      return;
    }
    String value = definition.getProperty(TICKET_ID);
    try {
      // A missing property makes trim throw NullPointerException, which is caught below; " 7 "
      // passes, while "0" and "-1" fail.
      int id = Integer.parseInt(value.trim());
      if (id <= 0) {
        throw new NumberFormatException();
      }
    } catch (NumberFormatException | NullPointerException e) {
      throw new ValidationException(new String[]{InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.invalidTicket")});
    }
  }

  @Override
  protected AffectedAssetSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID taskID) {
    // The series uid and task id come from the definition, and the ticket id text is stored as
    // entered, placeholders included.
    return new AffectedAssetSeries(taskID, definition.getUid(), definition.getProperty(TICKET_ID));
  }

  @Nullable
  @Override
  public SummaryInfo getSummary(@Nonnull SeriesDefinition seriesDefinition) {
    // Definitions that use trigger placeholders get the shared placeholder summary instead of the
    // raw ticket id.
    if (hasTriggerPlaceholders(seriesDefinition)) {
      return getTriggerPlaceholderSummary(seriesDefinition);
    }
    return new SummaryInfo(List.of(new SummaryEntry(InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.ticketId"),
                                                    seriesDefinition.getProperty(TICKET_ID))));
  }

  @Override
  public Set<String> getKeys(@Nonnull SeriesDefinition definition) {
    // Returns a fresh mutable copy of the inventory placeholder keys, whatever the definition
    // holds.
    return new HashSet<>(InventoryPlaceholders.getInventoryPlaceholderKeys());
  }

  @Override
  public boolean isAvailable() {
    return AssetTaskPlannerSupport.isAvailable();
  }
}
