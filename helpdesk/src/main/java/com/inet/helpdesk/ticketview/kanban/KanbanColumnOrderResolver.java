package com.inet.helpdesk.ticketview.kanban;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Resolves persisted column-internal ordering with the current ticket set for one column snapshot.
 */
public class KanbanColumnOrderResolver {

  /**
   * Resolve the current ordered ticket instance IDs for all columns and append new tickets to the end of
   * the persisted order.
   *
   * @param state persisted ordering state which may be updated with newly discovered tickets
   * @param columnIDs ordered column IDs of the active Kanban view
   * @param ticketIDsByColumn mapped and filtered ticket instance IDs grouped by column ID
   * @return current ordered ticket IDs per column plus information whether persistence state changed
   */
  @Nonnull
  public ColumnOrderResult resolve(@Nonnull KanbanViewOrderPersistence.KanbanViewOrderState state,
                                   @Nonnull List<String> columnIDs,
                                   @Nonnull Map<String, Set<Integer>> ticketIDsByColumn) {
    // stateChanged is set only when a ticket is appended, not when a column merely gets its first,
    // empty entry.
    boolean stateChanged = false;
    Map<String, List<Integer>> orderedByColumn = new LinkedHashMap<>();

    for (String columnID : columnIDs) {
      Set<Integer> columnTicketIDs = ticketIDsByColumn.get(columnID);
      if (columnTicketIDs == null) {
        columnTicketIDs = Set.of();
      }

      // Works on a copy of the stored list; a column with no stored order starts empty.
      List<Integer> persistedOrder = new ArrayList<>(state.columnOrders.getOrDefault(columnID, List.of()));
      Set<Integer> persistedSet = new LinkedHashSet<>(persistedOrder);

      // New tickets are appended in the iteration order of the given set, after all previously
      // stored ones.
      for (Integer ticketID : columnTicketIDs) {
        if (persistedSet.add(ticketID)) {
          persistedOrder.add(ticketID);
          stateChanged = true;
        }
      }

      // Also stores an empty list for a column that had no entry yet.
      if (!persistedOrder.equals(state.columnOrders.get(columnID))) {
        state.columnOrders.put(columnID, persistedOrder);
      }

      // Stored IDs that are no longer in the column stay in the state but are left out here.
      // Example: stored [5, 3], current {3, 7} gives stored [5, 3, 7] and result [3, 7].
      List<Integer> currentOrder = new ArrayList<>(columnTicketIDs.size());
      for (Integer ticketID : persistedOrder) {
        if (columnTicketIDs.contains(ticketID)) {
          currentOrder.add(ticketID);
        }
      }
      orderedByColumn.put(columnID, currentOrder);
    }

    return new ColumnOrderResult(orderedByColumn, stateChanged);
  }

  public record ColumnOrderResult(@Nonnull Map<String, List<Integer>> orderedByColumn, boolean stateChanged) {
  }
}
