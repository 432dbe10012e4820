/*
 * Stores per-view Kanban column orderings (lists of ticket instance IDs keyed by column ID) as
 * JSON, either globally per view or per account and view. Every read-modify-write goes through
 * computeState or computeUserState. These lock on a semaphore named after the storage key, take
 * the state from the in-memory cache or the persistence entry, apply the caller's modifier, then
 * write the result and cache it. Deletes take the same lock and drop the cache entry. Cleanups run
 * a pruning modifier through the compute path. The listing methods scan the persistence roots for
 * ".json" leaf entries.
 */
package com.inet.helpdesk.ticketview.kanban;

import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

/**
 * Persistence for Kanban view order.
 */
public class KanbanViewOrderPersistence {

  private static final String ROOT_PATH = "Kanban/viewOrder";
  private static final String ROOT_PATH_USER = "Kanban/viewOrderUser";

  /**
   * Holds loaded or saved states under the keys built by createStorageKey. Those keys also name
   * the locks, so global and user states never share a cache slot or a lock.
   */
  private MemoryStoreMap<String, KanbanViewOrderState> cache = new MemoryStoreMap<>(300, true);

  public static record PersistedUserViewStateRef(@Nonnull GUID accountID, @Nonnull String viewID) {
  }

  /**
   * Serialized to and from JSON as a whole. columnOrders maps a column ID to its ticket IDs in
   * display order.
   */
  @JsonData
  public static class KanbanViewOrderState {

    @Deprecated
    long orderingVersion;

    /**
     * Always replaced by an empty map after loading if the JSON had none. Callers can therefore
     * read and put without null checks.
     */
    Map<String, List<Integer>> columnOrders = new HashMap<>();

    /**
     * Only columnOrders takes part, so two states that differ only in orderingVersion hash alike.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (columnOrders == null ? 0 : columnOrders.hashCode());
      return result;
    }

    /**
     * Equality is decided by columnOrders alone, matching hashCode; orderingVersion is ignored.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      KanbanViewOrderState other = (KanbanViewOrderState)obj;
      if (columnOrders == null) {
        if (other.columnOrders != null)
          return false;
      } else if (!columnOrders.equals(other.columnOrders))
        return false;
      return true;
    }

  }

  /**
   * Update persisted state atomically for one view.
   *
   * @param viewID target view ID
   * @param modifier state updater
   * @return updated state instance
   */
  @Nonnull
  public KanbanViewOrderState computeState(@Nonnull String viewID, @Nonnull UnaryOperator<KanbanViewOrderState> modifier) {
    // The lock, the load and the save all use the same key and entry, so concurrent updates of one
    // view are serialized.
    String storageKey = createStorageKey(viewID);
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore("kanbanViewOrder." + storageKey)) {
      synchronized (semaphore) {
        KanbanViewOrderState oldState = getState(storageKey, viewID);
        // The modifier may mutate oldState in place and return it. That instance is the cached
        // one, so it must return a complete state, not a delta.
        KanbanViewOrderState newState = modifier.apply(oldState);
        // Writes even when the modifier changed nothing, and refreshes the cache with newState.
        saveStateInternal(storageKey, resolveEntry(viewID), newState);
        return newState;
      }
    }
  }

  /**
   * Update persisted user-specific Kanban ordering state atomically for one view.
   *
   * @param accountID Help Desk account ID
   * @param viewID target view ID
   * @param modifier state updater
   * @return updated state instance
   */
  @Nonnull
  public KanbanViewOrderState computeUserState(@Nonnull GUID accountID,
                                               @Nonnull String viewID,
                                               @Nonnull UnaryOperator<KanbanViewOrderState> modifier) {
    // Same flow as computeState, but keyed by account and view so each user's ordering is locked
    // and stored separately.
    String storageKey = createStorageKey(accountID, viewID);
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore("kanbanViewOrder." + storageKey)) {
      synchronized (semaphore) {
        KanbanViewOrderState oldState = getState(storageKey, accountID, viewID);
        KanbanViewOrderState newState = modifier.apply(oldState);
        saveStateInternal(storageKey, resolveUserEntry(accountID, viewID), newState);
        return newState;
      }
    }
  }

  /**
   * On a cache miss, loads from the view's entry. A missing or empty entry yields a fresh state
   * that is not cached until it is saved.
   */
  private KanbanViewOrderState getState(String storageKey, String viewID) {
    KanbanViewOrderState kanbanViewOrderState = cache.get(storageKey);
    if (kanbanViewOrderState == null) {
      kanbanViewOrderState = loadStateInternal(storageKey, resolveEntry(viewID));
    }
    return kanbanViewOrderState;
  }

  /**
   * Account-specific twin of the global getState, reading from the user entry path.
   */
  @Nonnull
  private KanbanViewOrderState getState(@Nonnull String storageKey, @Nonnull GUID accountID, @Nonnull String viewID) {
    KanbanViewOrderState kanbanViewOrderState = cache.get(storageKey);
    if (kanbanViewOrderState == null) {
      kanbanViewOrderState = loadStateInternal(storageKey, resolveUserEntry(accountID, viewID));
    }
    return kanbanViewOrderState;
  }

  /**
   * @return list of persisted global Kanban view IDs
   */
  @Nonnull
  public List<String> listPersistedViewIDs() {
    PersistenceEntry root = Persistence.getRecoveryEnabledInstance().resolve(ROOT_PATH);
    if (!root.exists()) {
      return List.of();
    }

    List<String> viewIDs = new ArrayList<>();
    for (PersistenceEntry child : root.getChildren()) {
      // Entries with children are treated as directories and skipped; only leaf files count.
      if (!child.getChildren().isEmpty()) {
        continue;
      }

      String name = child.getName();
      if (!name.endsWith(".json")) {
        continue;
      }

      // Strips the five-character ".json" suffix, e.g. "board1.json" gives "board1". The name is
      // the normalized file name, so a view ID containing "/" is returned with "_slash_" in its
      // place.
      viewIDs.add(name.substring(0, name.length() - ".json".length()));
    }
    return viewIDs;
  }

  /**
   * @return list of persisted user-specific Kanban view states
   */
  @Nonnull
  public List<PersistedUserViewStateRef> listPersistedUserViewStates() {
    PersistenceEntry root = Persistence.getRecoveryEnabledInstance().resolve(ROOT_PATH_USER);
    if (!root.exists()) {
      return List.of();
    }

    List<PersistedUserViewStateRef> states = new ArrayList<>();
    for (PersistenceEntry accountNode : root.getChildren()) {
      GUID accountID;
      // Each child of the user root is expected to be an account folder whose name parses as a
      // GUID.
      try {
        // skip invalid account IDs
        accountID = GUID.valueOf(accountNode.getName());
      } catch (RuntimeException ex) {
        continue;
      }

      // Inside an account folder, the same leaf and ".json" rules as listPersistedViewIDs apply.
      for (PersistenceEntry child : accountNode.getChildren()) {
        if (!child.getChildren().isEmpty()) {
          continue;
        }
        String name = child.getName();
        if (!name.endsWith(".json")) {
          continue;
        }
        String viewID = name.substring(0, name.length() - ".json".length());
        states.add(new PersistedUserViewStateRef(accountID, viewID));
      }
    }
    return states;
  }

  /**
   * Delete persisted state for one view.
   *
   * @param viewID target view ID
   */
  public void deleteState(@Nonnull String viewID) {
    String storageKey = createStorageKey(viewID);
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore("kanbanViewOrder." + storageKey)) {
      synchronized (semaphore) {
        // Deletes the stored file and then evicts the cache under the lock. A concurrent compute
        // therefore cannot re-cache stale state in between.
        resolveEntry(viewID).deleteTree();
        cache.remove(storageKey);
      }
    }
  }

  /**
   * Delete persisted user-specific state for one view.
   *
   * @param accountID Help Desk account ID
   * @param viewID target view ID
   */
  public void deleteUserState(@Nonnull GUID accountID, @Nonnull String viewID) {
    String storageKey = createStorageKey(accountID, viewID);
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore("kanbanViewOrder." + storageKey)) {
      synchronized (semaphore) {
        resolveUserEntry(accountID, viewID).deleteTree();
        cache.remove(storageKey);
      }
    }
  }

  /**
   * Remove order entries for columns and ticket IDs that are no longer available.
   *
   * @param viewID target view ID
   * @param validColumnIDs current visible columns
   * @param validTicketIDs current valid ticket IDs in this view
   */
  public void cleanupState(@Nonnull String viewID,
                           @Nonnull Collection<String> validColumnIDs,
                           @Nonnull Collection<Integer> validTicketIDs) {
    // Fails fast on null collections before taking the lock.
    Objects.requireNonNull(validColumnIDs);
    Objects.requireNonNull(validTicketIDs);

    // Copied into hash sets so the membership checks inside removeIf are constant time.
    Set<String> validColumns = new HashSet<>(validColumnIDs);
    Set<Integer> validTickets = new HashSet<>(validTicketIDs);

    computeState(viewID, state -> {
      // First drops whole columns that are no longer valid, then prunes invalid tickets from the
      // remaining lists. Columns left empty keep an empty list.
      state.columnOrders.entrySet().removeIf(entry -> !validColumns.contains(entry.getKey()));
      for (List<Integer> ticketIDs : state.columnOrders.values()) {
        ticketIDs.removeIf(ticketID -> !validTickets.contains(ticketID));
      }
      return state;
    });
  }

  /**
   * Remove order entries for columns and ticket IDs that are no longer available.
   *
   * @param accountID Help Desk account ID
   * @param viewID target view ID
   * @param validColumnIDs current visible columns
   * @param validTicketIDs current valid ticket IDs in this view
   */
  public void cleanupUserState(@Nonnull GUID accountID,
                               @Nonnull String viewID,
                               @Nonnull Collection<String> validColumnIDs,
                               @Nonnull Collection<Integer> validTicketIDs) {
    Objects.requireNonNull(validColumnIDs);
    Objects.requireNonNull(validTicketIDs);

    Set<String> validColumns = new HashSet<>(validColumnIDs);
    Set<Integer> validTickets = new HashSet<>(validTicketIDs);

    // Same pruning as cleanupState, applied to one account's state for the view.
    computeUserState(accountID, viewID, state -> {
      state.columnOrders.entrySet().removeIf(entry -> !validColumns.contains(entry.getKey()));
      for (List<Integer> ticketIDs : state.columnOrders.values()) {
        ticketIDs.removeIf(ticketID -> !validTickets.contains(ticketID));
      }
      return state;
    });
  }

  @Nonnull
  private KanbanViewOrderState loadStateInternal(@Nonnull String key, @Nonnull PersistenceEntry entry) {
    if (!entry.exists()) {
      return new KanbanViewOrderState();
    }
    try {
      byte[] bytes = entry.getBytes();
      // An existing but empty entry is treated like a missing one and gives a new empty state.
      if (bytes == null || bytes.length == 0) {
        return new KanbanViewOrderState();
      }

      KanbanViewOrderState state = new Json().fromJson(new String(bytes, StandardCharsets.UTF_8), KanbanViewOrderState.class);
      // A JSON null also gives a fresh state, which is not cached here.
      if (state == null) {
        return new KanbanViewOrderState();
      }
      if (state.columnOrders == null) {
        state.columnOrders = new HashMap<>();
      }
      // Only successfully parsed states are cached on load.
      cache.put(key, state);
      return state;
    } catch (Throwable ex) {

      // Any failure, including parse errors, is wrapped in PersistenceException, so a corrupt file
      // stops the compute call instead of being replaced.
      throw new PersistenceException(ex);
    }
  }

  /**
   * Serializes the full state and overwrites the entry.
   */
  private void saveStateInternal(@Nonnull String key, @Nonnull PersistenceEntry entry, @Nonnull KanbanViewOrderState state) {
    Objects.requireNonNull(state);
    String json = new Json().toJson(state);
    try (OutputStream os = entry.getOutputStream()) {
      os.write(json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException ex) {
      throw new PersistenceException(ex);
    }
    // The cache is updated only after the write succeeded. On IOException the cache keeps its
    // previous value.
    cache.put(key, state);
  }

  @Nonnull
  private PersistenceEntry resolveEntry(@Nonnull String viewID) {
    // Replaces path separators so the view ID is a single path segment, e.g. "team/a" becomes
    // "team_slash_a.json".
    String normalizedViewID = viewID.replace("/", "_slash_").replace("\\", "_backslash_");
    return Persistence.getRecoveryEnabledInstance().resolve(ROOT_PATH).resolve(normalizedViewID + ".json");
  }

  @Nonnull
  private PersistenceEntry resolveUserEntry(@Nonnull GUID accountID, @Nonnull String viewID) {
    // The account ID's string form gets the same separator replacement so it stays one folder
    // level.
    String normalizedAccountID = accountID.toString().replace("/", "_slash_").replace("\\", "_backslash_");
    String normalizedViewID = viewID.replace("/", "_slash_").replace("\\", "_backslash_");
    return Persistence.getRecoveryEnabledInstance()
                      .resolve(ROOT_PATH_USER)
                      .resolve(normalizedAccountID)
                      .resolve(normalizedViewID + ".json");
  }

  @Nonnull
  private static String createStorageKey(@Nonnull String viewID) {
    // The "global|" prefix keeps these keys apart from user keys, e.g. "global|board1".
    return "global|" + viewID;
  }

  @Nonnull
  private static String createStorageKey(@Nonnull GUID accountID, @Nonnull String viewID) {
    // For example "user|<accountID>|board1". The account ID sits between the prefix and the view
    // ID, so each user's keys stay unique per view.
    return "user|" + accountID + "|" + viewID;
  }

}
