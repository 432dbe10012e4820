/*
 * Shared helpers for the process web API handlers: access and paging checks, building and copying
 * TicketProcess models, folder-scoped name checks, and breadth-first walks over the process folder
 * tree. Every walk starts at one folder, queues child folders with slash-joined name paths, and
 * visits each folder once, keyed by its GUID or, when the GUID is null, by object identity. A walk
 * throws a 500 ApiException instead of returning partial data when a folder at depth 256 still has
 * children, when 100,000 folders are queued, or when folders remain after 100,000 have been
 * inspected. Search summaries pass through ProcessSummaryCollector, which keeps only the first
 * maxResults summaries in name order.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared helpers for process resource handlers.
 */
final class ProcessEndpointSupport {
  /**
   * Caps both the folders inspected per walk and the size of the walk queue; the process list
   * offset reuses it as its upper bound.
   */
  private static final int MAX_FOLDER_TRAVERSAL_NODES = 100_000;
  /**
   * Folders deeper than this are never expanded; a folder at this depth that still has subfolders
   * makes the walk throw.
   */
  private static final int MAX_FOLDER_TRAVERSAL_DEPTH = 256;
  /**
   * Orders summaries by name ignoring case, then by the GUID's string form, so "Alpha" and "alpha"
   * still get a fixed order and the collector's top-N cut is deterministic.
   */
  private static final Comparator<ProcessEndpoint.ProcessSummary> SUMMARY_COMPARATOR =
      Comparator.comparing(ProcessEndpoint.ProcessSummary::name, String.CASE_INSENSITIVE_ORDER)
          .thenComparing(summary -> summary.id().toString());

  private ProcessEndpointSupport() {
  }

  /**
   * Looks the manager up from the plugin manager on every call rather than caching it.
   */
  @Nonnull
  static TicketProcessManager manager() {
    return ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
  }

  /**
   * Delegates to the shared process access check in TicketProcessWebApiSupport.
   */
  static void requireAccess() {
    TicketProcessWebApiSupport.requireProcessAccess();
  }

  /**
   * Turns a null value into a 400 "process_invalid" error that names the body property, e.g.
   * propertyName "name".
   */
  static void requireNonNullProperty(@Nonnull String propertyName, @Nullable Object value) {
    if (value == null) {
      throw ApiException.badRequest("process_invalid", "A non-nullable process property cannot be null.", "body",
          propertyName);
    }
  }

  /**
   * A missing offset means 0; negative offsets and offsets above 100,000 give a 400, so 100,000
   * passes and 100,001 is rejected.
   */
  static int normalizeProcessListOffset(@Nullable Integer offset) {
    if (offset == null) {
      return 0;
    }
    if (offset < 0) {
      throw ApiException.badRequest("process_list_invalid_paging", "The process list offset must not be negative.",
          "query", "offset");
    }
    if (offset > MAX_FOLDER_TRAVERSAL_NODES) {
      throw ApiException.badRequest("process_list_invalid_paging",
          "The process list offset must not exceed " + MAX_FOLDER_TRAVERSAL_NODES + ".", "query", "offset");
    }
    return offset;
  }

  /**
   * A missing limit means 100; zero or negative gives a 400; larger values are clamped, so 500
   * becomes 100.
   */
  static int normalizeProcessListLimit(@Nullable Integer limit) {
    if (limit == null) {
      return 100;
    }
    if (limit <= 0) {
      throw ApiException.badRequest("process_list_invalid_paging", "The process list limit must be greater than zero.",
          "query", "limit");
    }
    return Math.min(limit, 100);
  }

  /**
   * When no start activity is given, the first activity becomes the start; with no activities the
   * start stays null.
   */
  @Nonnull
  static TicketProcess toModel(@Nonnull GUID id, @Nonnull String name, @Nullable String description,
                               @Nonnull List<Activity> activities, @Nullable GUID startActivityId,
                               @Nonnull List<ParallelTicket> parallelTickets,
                               @Nonnull TicketProcess.AdditionalResourceAccess autoResourceAccess,
                               boolean canBeChangedWhenActive) {
    GUID normalizedStart = startActivityId;
    if (normalizedStart == null && !activities.isEmpty()) {
      normalizedStart = activities.get(0).getId();
    }
    return new TicketProcess(id, name, description, activities, normalizedStart, parallelTickets, autoResourceAccess,
        canBeChangedWhenActive);
  }

  /**
   * A null folder stands for the root and passes without a lookup; an unknown folder id gives a
   * 404.
   */
  static void validateFolder(@Nullable GUID targetFolder) {
    if (targetFolder != null && manager().getFolder(targetFolder) == null) {
      throw ApiException.notFound("process_folder_not_found", "The requested process folder does not exist.");
    }
  }

  /**
   * Maps null to the root folder's id so it can be compared with ids found by the folder walks.
   */
  @Nonnull
  static GUID normalizeFolderId(@Nullable GUID folderId) {
    return folderId == null ? manager().getRootFolder().getId() : folderId;
  }

  /**
   * The name match ignores case; a match with the same id is the process itself, so saving a
   * process under its current name passes.
   */
  static void validateNameConflict(@Nonnull TicketProcess process, @Nullable GUID targetFolder) {
    TicketProcess duplicate = findDirectProcess(targetFolder, process.getName());
    if (duplicate != null && !duplicate.getId().equals(process.getId())) {
      throw ApiException.conflict("process_name_exists", "A process with this name already exists in the target folder.");
    }
  }

  /**
   * Looks only at processes directly inside the folder, not in subfolders, and returns the first
   * case-insensitive name match; null means the root, and an unknown folder yields null.
   */
  @Nullable
  static TicketProcess findDirectProcess(@Nullable GUID targetFolder, @Nonnull String processName) {
    TicketProcessFolder folder = targetFolder == null ? manager().getRootFolder() : manager().getFolder(targetFolder);
    if (folder == null) {
      return null;
    }
    return folder.getProcesses().stream()
        .filter(process -> process.getName().equalsIgnoreCase(processName))
        .findFirst()
        .orElse(null);
  }

  /**
   * Null or blank names fall back to "process". If "Order" is taken, the loop tries "Order
   * imported", then "Order imported (2)", "Order imported (3)" and so on, asking the manager each
   * time until a name is free.
   */
  @Nonnull
  static String uniqueName(@Nullable GUID targetFolder, @Nullable String originalName) {
    String baseName = originalName == null || originalName.isBlank() ? "process" : originalName;
    String candidate = baseName;
    int suffix = 1;
    while (findDirectProcess(targetFolder, candidate) != null) {
      candidate = baseName + " imported" + (suffix == 1 ? "" : " (" + suffix + ")");
      suffix++;
    }
    return candidate;
  }

  /**
   * Keeps the description, activities, start activity id, parallel tickets and settings of the
   * given process and replaces only its id and name.
   */
  @Nonnull
  static TicketProcess copyWithIdentity(@Nonnull TicketProcess process, @Nonnull GUID processId,
                                        @Nonnull String processName) {
    return new TicketProcess(processId, processName, process.getDescription(), process.getActivities(),
        process.getStart().getId(), process.getParallelTickets(), process.getAutoResourceAccess(),
        process.canBeChangedWhenActive());
  }

  /**
   * Finds the current folder by walking from the root; a process not found there has no current
   * folder, which never equals the non-null target, so moveProcess is still called.
   */
  static void moveIfRequired(@Nonnull GUID processId, @Nullable GUID targetFolder) {
    GUID normalizedTarget = normalizeFolderId(targetFolder);
    FolderLocation current = findFolder(manager().getRootFolder(), processId);
    GUID currentId = current == null ? null : current.id();
    if (!Objects.equals(currentId, normalizedTarget)) {
      manager().moveProcess(processId, normalizedTarget);
    }
  }

  /**
   * Walks the tree once for this process to find its folder; for many processes, one map from
   * folderLocations avoids repeated walks.
   */
  static void addIfMatching(@Nonnull List<ProcessEndpoint.ProcessSummary> result, @Nonnull TicketProcess process,
                            @Nonnull String query, @Nonnull TicketProcessFolder root) {
    FolderLocation location = findFolder(root, process.getId());
    addIfMatching(result, process, query, location, root);
  }

  /**
   * Unbounded variant: every matching summary is kept.
   */
  static void addIfMatching(@Nonnull List<ProcessEndpoint.ProcessSummary> result, @Nonnull TicketProcess process,
                            @Nonnull String query, @Nullable FolderLocation location,
                            @Nonnull TicketProcessFolder root) {
    addIfMatching(result, process, query, location, root, Integer.MAX_VALUE);
  }

  /**
   * The collector first drains the entries already in result, so after flush result holds the
   * merged list, sorted and cut to maxResults. With three entries already present and maxResults
   * 2, only the first two by name remain, even if this process does not match.
   */
  static void addIfMatching(@Nonnull List<ProcessEndpoint.ProcessSummary> result, @Nonnull TicketProcess process,
                            @Nonnull String query, @Nullable FolderLocation location,
                            @Nonnull TicketProcessFolder root, int maxResults) {
    ProcessSummaryCollector candidates = new ProcessSummaryCollector(result, maxResults);
    addIfMatching(candidates, process, query, location, root);
    candidates.flush();
  }

  /**
   * Only the process text is lowercased with Locale.ROOT, so the query must already be lowercase;
   * an empty query matches every process. The activity count adds the parallel tickets'
   * activities, e.g. 3 own plus 2 and 4 in parallel tickets gives 9. Without a location the
   * process is reported under the root with an empty path.
   */
  static void addIfMatching(@Nonnull ProcessSummaryCollector result, @Nonnull TicketProcess process,
                            @Nonnull String query, @Nullable FolderLocation location,
                          @Nonnull TicketProcessFolder root) {
    String name = process.getName().toLowerCase(Locale.ROOT);
    String processDescription = process.getDescription();
    String description = processDescription == null ? "" : processDescription.toLowerCase(Locale.ROOT);
    if (query.isEmpty() || name.contains(query) || description.contains(query)) {
      GUID folderId = location == null ? root.getId() : location.id();
      String folderPath = location == null ? "" : location.path();
      int activityCount = process.getActivities().size()
          + process.getParallelTickets().stream().mapToInt(parallel -> parallel.getActivities().size()).sum();
      result.add(new ProcessEndpoint.ProcessSummary(process.getId(), process.getName(), process.getDescription(), folderId,
          folderPath, activityCount, process.getParallelTickets().size()));
    }
  }

  /**
   * Unbounded variant: every matching summary in the walked folders is kept.
   */
  static void addFolderProcesses(@Nonnull List<ProcessEndpoint.ProcessSummary> result, @Nonnull TicketProcessFolder folder,
                                 boolean recursive, @Nonnull String query, @Nonnull TicketProcessFolder root) {
    addFolderProcesses(result, folder, recursive, query, root, Integer.MAX_VALUE);
  }

  /**
   * The collector has no output list, so entries already in result stay untouched and the new
   * sorted summaries are appended after them.
   */
  static void addFolderProcesses(@Nonnull List<ProcessEndpoint.ProcessSummary> result, @Nonnull TicketProcessFolder folder,
                                 boolean recursive, @Nonnull String query, @Nonnull TicketProcessFolder root,
                                 int maxResults) {
    ProcessSummaryCollector candidates = new ProcessSummaryCollector(maxResults);
    addFolderProcesses(candidates, folder, recursive, query, root);
    result.addAll(candidates.toSortedList());
  }

  static void addFolderProcesses(@Nonnull ProcessSummaryCollector result, @Nonnull TicketProcessFolder folder,
                               boolean recursive, @Nonnull String query, @Nonnull TicketProcessFolder root) {
    // If the folder is not found under the root, paths start empty as though it were the root.
    FolderLocation folderLocation = findFolderLocation(root, folder);
    ArrayDeque<FolderVisit> pending = new ArrayDeque<>();
    // Holds folders whose GUID is null, compared by identity; folders with a GUID go into
    // visitedIds instead.
    Set<TicketProcessFolder> visitedInstances =
        Collections.newSetFromMap(new IdentityHashMap<>());
    Set<GUID> visitedIds = new HashSet<>();
    pending.add(new FolderVisit(folder, folderLocation == null ? "" : folderLocation.path(), 0));
    int inspectedNodes = 0;
    // Stops after 100,000 inspected folders; any folders still queued then cause the error below.
    while (!pending.isEmpty() && inspectedNodes < MAX_FOLDER_TRAVERSAL_NODES) {
      FolderVisit visit = pending.removeFirst();
      // Skips a folder reached a second time, such as the same GUID appearing under two parents.
      if (!markVisited(visit.folder(), visitedInstances, visitedIds)) {
        continue;
      }
      inspectedNodes++;
      for (TicketProcess process : visit.folder().getProcesses()) {
        // Each process is reported with the folder it sits in, not the starting folder.
        addIfMatching(result, process, query, new FolderLocation(visit.folder().getId(), visit.path()), root);
      }
      if (recursive && visit.depth() < MAX_FOLDER_TRAVERSAL_DEPTH) {
        for (TicketProcessFolder child : visit.folder().getSubFolders()) {
          // Root children get their bare name; deeper ones join with "/", e.g. "Sales" then
          // "Sales/EU".
          String childPath = visit.path().isEmpty() ? child.getName() : visit.path() + "/" + child.getName();
          enqueueFolder(pending, new FolderVisit(child, childPath, visit.depth() + 1));
        }
      } else if (recursive && !visit.folder().getSubFolders().isEmpty()) {
        // Only reached on recursive walks: a folder at depth 256 that still has children fails
        // rather than yielding a truncated result.
        throw folderTraversalLimitExceeded();
      }
    }
    // A non-empty queue here means the node cap ended the loop before the whole tree was seen.
    if (!pending.isEmpty()) {
      throw folderTraversalLimitExceeded();
    }
  }

  /**
   * Maps each process id to its folder and path in one walk; putIfAbsent keeps the first folder in
   * breadth-first order, so for a process listed twice the shallower folder wins. The returned map
   * cannot be modified.
   */
  @Nonnull
  static Map<GUID, FolderLocation> folderLocations(@Nonnull TicketProcessFolder root) {
    ArrayDeque<FolderVisit> pending = new ArrayDeque<>();
    Set<TicketProcessFolder> visitedInstances =
        Collections.newSetFromMap(new IdentityHashMap<>());
    Set<GUID> visitedIds = new HashSet<>();
    Map<GUID, FolderLocation> locations = new HashMap<>();
    pending.add(new FolderVisit(root, "", 0));
    int inspectedNodes = 0;
    while (!pending.isEmpty() && inspectedNodes < MAX_FOLDER_TRAVERSAL_NODES) {
      FolderVisit visit = pending.removeFirst();
      if (!markVisited(visit.folder(), visitedInstances, visitedIds)) {
        continue;
      }
      inspectedNodes++;
      FolderLocation location = new FolderLocation(visit.folder().getId(), visit.path());
      for (TicketProcess process : visit.folder().getProcesses()) {
        locations.putIfAbsent(process.getId(), location);
      }
      if (visit.depth() < MAX_FOLDER_TRAVERSAL_DEPTH) {
        for (TicketProcessFolder child : visit.folder().getSubFolders()) {
          String childPath = visit.path().isEmpty() ? child.getName() : visit.path() + "/" + child.getName();
          enqueueFolder(pending, new FolderVisit(child, childPath, visit.depth() + 1));
        }
      } else if (!visit.folder().getSubFolders().isEmpty()) {
        throw folderTraversalLimitExceeded();
      }
    }
    if (!pending.isEmpty()) {
      throw folderTraversalLimitExceeded();
    }
    return Collections.unmodifiableMap(locations);
  }

  /**
   * Keeps the first maxResults summaries by SUMMARY_COMPARATOR. The heap uses the reversed order,
   * so peek gives the worst kept entry; with maxResults 2 holding "a" and "c", adding "b" evicts
   * "c", while adding "d" is dropped.
   */
  static final class ProcessSummaryCollector {
    private final PriorityQueue<ProcessEndpoint.ProcessSummary> candidates =
        new PriorityQueue<>(SUMMARY_COMPARATOR.reversed());
    private final int maxResults;
    private final List<ProcessEndpoint.ProcessSummary> output;

    ProcessSummaryCollector(int maxResults) {
      this((List<ProcessEndpoint.ProcessSummary>) null, maxResults);
    }

    /**
     * Existing output entries are fed through add and the list is cleared, so flush later writes
     * back the merged, capped list instead of duplicating them.
     */
    ProcessSummaryCollector(@Nullable List<ProcessEndpoint.ProcessSummary> output, int maxResults) {
      this.output = output;
      this.maxResults = maxResults;
      if (output != null) {
        for (ProcessEndpoint.ProcessSummary summary : output) {
          add(summary);
        }
        output.clear();
      }
    }

    /**
     * A summary equal in order to the current worst entry is not taken, since replacement needs a
     * strictly smaller comparison.
     */
    void add(ProcessEndpoint.ProcessSummary summary) {
      if (candidates.size() < maxResults) {
        candidates.add(summary);
      } else if (SUMMARY_COMPARATOR.compare(summary, candidates.peek()) < 0) {
        candidates.poll();
        candidates.add(summary);
      }
    }

    /**
     * Copies the heap, whose iteration order is unspecified, and sorts it ascending.
     */
    @Nonnull
    List<ProcessEndpoint.ProcessSummary> toSortedList() {
      List<ProcessEndpoint.ProcessSummary> sorted = new ArrayList<>(candidates);
      sorted.sort(SUMMARY_COMPARATOR);
      return sorted;
    }

    /**
     * Does nothing without an output list; each call appends the current sorted candidates again.
     */
    void flush() {
      if (output != null) {
        output.addAll(toSortedList());
      }
    }
  }

  /**
   * Returns the first folder in breadth-first order that directly contains the process, with a
   * path relative to the given folder, or null once the whole tree has been walked without a
   * match.
   */
  @Nullable
  static FolderLocation findFolder(@Nonnull TicketProcessFolder folder, @Nonnull GUID processId) {
    ArrayDeque<FolderVisit> pending = new ArrayDeque<>();
    Set<TicketProcessFolder> visitedInstances =
        Collections.newSetFromMap(new IdentityHashMap<>());
    Set<GUID> visitedIds = new HashSet<>();
    pending.add(new FolderVisit(folder, "", 0));
    int inspectedNodes = 0;
    while (!pending.isEmpty() && inspectedNodes < MAX_FOLDER_TRAVERSAL_NODES) {
      FolderVisit visit = pending.removeFirst();
      if (!markVisited(visit.folder(), visitedInstances, visitedIds)) {
        continue;
      }
      inspectedNodes++;
      for (TicketProcess process : visit.folder().getProcesses()) {
        if (processId.equals(process.getId())) {
          return new FolderLocation(visit.folder().getId(), visit.path());
        }
      }
      if (visit.depth() < MAX_FOLDER_TRAVERSAL_DEPTH) {
        for (TicketProcessFolder child : visit.folder().getSubFolders()) {
          String childPath = visit.path().isEmpty() ? child.getName() : visit.path() + "/" + child.getName();
          enqueueFolder(pending, new FolderVisit(child, childPath, visit.depth() + 1));
        }
      } else if (!visit.folder().getSubFolders().isEmpty()) {
        throw folderTraversalLimitExceeded();
      }
    }
    if (!pending.isEmpty()) {
      throw folderTraversalLimitExceeded();
    }
    return null;
  }

  /**
   * A folder matches by identity or by an equal non-null GUID; the path is relative to root.
   */
  @Nullable
  static FolderLocation findFolderLocation(@Nonnull TicketProcessFolder root, @Nonnull TicketProcessFolder target) {
    ArrayDeque<FolderVisit> pending = new ArrayDeque<>();
    Set<TicketProcessFolder> visitedInstances =
        Collections.newSetFromMap(new IdentityHashMap<>());
    Set<GUID> visitedIds = new HashSet<>();
    pending.add(new FolderVisit(root, "", 0));
    int inspectedNodes = 0;
    while (!pending.isEmpty() && inspectedNodes < MAX_FOLDER_TRAVERSAL_NODES) {
      FolderVisit visit = pending.removeFirst();
      if (!markVisited(visit.folder(), visitedInstances, visitedIds)) {
        continue;
      }
      inspectedNodes++;
      if (visit.folder() == target || target.getId() != null && target.getId().equals(visit.folder().getId())) {
        return new FolderLocation(visit.folder().getId(), visit.path());
      }
      if (visit.depth() < MAX_FOLDER_TRAVERSAL_DEPTH) {
        for (TicketProcessFolder child : visit.folder().getSubFolders()) {
          String childPath = visit.path().isEmpty() ? child.getName() : visit.path() + "/" + child.getName();
          enqueueFolder(pending, new FolderVisit(child, childPath, visit.depth() + 1));
        }
      } else if (!visit.folder().getSubFolders().isEmpty()) {
        throw folderTraversalLimitExceeded();
      }
    }
    if (!pending.isEmpty()) {
      throw folderTraversalLimitExceeded();
    }
    return null;
  }

  /**
   * Throws once 100,000 visits are already queued, bounding memory for very wide trees.
   */
  private static void enqueueFolder(@Nonnull ArrayDeque<FolderVisit> pending, @Nonnull FolderVisit visit) {
    if (pending.size() >= MAX_FOLDER_TRAVERSAL_NODES) {
      throw folderTraversalLimitExceeded();
    }
    pending.addLast(visit);
  }

  /**
   * Returns false for a folder already seen; id-less folders are tracked by identity, so two
   * distinct id-less folders are both visited.
   */
  private static boolean markVisited(@Nonnull TicketProcessFolder folder,
                                     @Nonnull Set<TicketProcessFolder> visitedInstances,
                                     @Nonnull Set<GUID> visitedIds) {
    GUID folderId = folder.getId();
    return folderId == null ? visitedInstances.add(folder) : visitedIds.add(folderId);
  }

  /**
   * The starting folder has depth 0 and each child adds 1.
   */
  private record FolderVisit(@Nonnull TicketProcessFolder folder, @Nonnull String path, int depth) {
  }

  /**
   * Returned rather than thrown so callers write "throw folderTraversalLimitExceeded()"; status
   * 500 with no details.
   */
  private static @Nonnull ApiException folderTraversalLimitExceeded() {
    return new ApiException(500, "process_folder_tree_too_large",
        "The process folder tree exceeds the safe WebAPI traversal limit.", List.of(), null);
  }

  /**
   * Path holds slash-joined folder names relative to the walk's start, empty for the start folder
   * itself.
   */
  record FolderLocation(@Nonnull GUID id, @Nonnull String path) {
  }
}
