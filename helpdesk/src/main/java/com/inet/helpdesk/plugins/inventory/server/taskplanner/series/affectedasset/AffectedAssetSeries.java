/*
 * Asset series that yields the assets linked to one ticket. The ticket id is stored as entered and
 * may contain placeholders in curly braces. These are filled from the trigger properties when the
 * search runs, so setTriggerProperties has to be called before runSearch. The resolved id is
 * parsed, the ticket is loaded through the getTicket hook, and the ticket's affected asset list is
 * returned with duplicates removed.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.series.affectedasset;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.series.asset.AssetSeries;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Asset series scoped to the assets referenced by a resolved ticket placeholder. */
public class AffectedAssetSeries extends AssetSeries {

  private final String ticketId;

  /**
   * Starts empty, so a search run without trigger properties resolves no placeholders.
   */
  private Map<String, String> triggerProperties = Collections.emptyMap();

  public AffectedAssetSeries(@Nullable GUID taskId, GUID seriesId, String ticketId) {
    super(taskId, seriesId, null, "en");
    this.ticketId = ticketId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTriggerProperties(@Nonnull Map<String, String> triggerProperties) {
    // Keeps its own copy, so later changes to the caller's map do not alter this series.
    this.triggerProperties = new HashMap<>(triggerProperties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Collection<GUID> runSearch(@Nonnull AssetManager assetManager) {
    // Placeholders use curly braces, e.g. {Ticket ID} with a trigger property giving 42 resolves
    // to 42.
    String resolvedTicketId = new PlaceholderResolver(ticketId).withPlaceHolderCharacters("{", "}")
                                                              .addMetaData(triggerProperties)
                                                              .resolve();
    int id;
    try {
      // Surrounding spaces are trimmed, so " 42 " becomes 42; zero, negatives and text such as
      // "abc" all raise the same invalid-ticket error.
      id = Integer.parseInt(resolvedTicketId.trim());
      if (id <= 0) {
        throw new NumberFormatException();
      }
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.invalidTicket"), e);
    }

    TicketVO ticket = getTicket(id);
    if (ticket == null) {
      throw new IllegalArgumentException(InventoryTaskPlannerMsg.MSG.getMsg("AffectedAssetSeries.ticketNotFound", id));
    }
    // The affected assets field is read as a list of GUIDs and may be absent.
    List<GUID> assetIds = (List<GUID>)ticket.getValue(AssetFields.TICKET_FIELD_AFFECTED_ASSETS);
    // Removes duplicates while keeping the first-seen order, e.g. [A, B, A] becomes [A, B]; a
    // missing list yields an empty set.
    return assetIds == null ? Collections.emptySet() : new LinkedHashSet<>(assetIds);
  }

  /**
   * Protected so that ticket lookup can be replaced, for example in tests.
   */
  protected TicketVO getTicket(int id) {
    return TicketManager.getReader().getTicket(id);
  }
}
