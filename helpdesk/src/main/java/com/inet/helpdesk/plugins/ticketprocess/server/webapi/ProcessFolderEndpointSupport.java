/*
 * Shared lookups and checks for the folder endpoint: access control, manager lookup, name
 * normalization and move validation. validateMove guards against cycles with containsFolder, which
 * walks the moved folder's subtree breadth-first. That walk is bounded by node count and depth,
 * and a tree that exceeds either bound is reported as a 500 error. Failures are thrown as
 * ApiException with fixed error codes, which the endpoint lets propagate.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiException;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validation helpers for the process-folder WebAPI.
 */
final class ProcessFolderEndpointSupport {

  static final int MAXIMUM_NAME_LENGTH = 100;
  /**
   * Limits on the folders inspected or queued, and on the levels descended, during one subtree
   * walk.
   */
  private static final int MAX_FOLDER_TRAVERSAL_NODES = 100_000;
  private static final int MAX_FOLDER_TRAVERSAL_DEPTH = 256;

  private static @Nonnull ApiException folderTraversalLimitExceeded() {
    return new ApiException(500, "process_folder_tree_too_large",
            "The process folder tree exceeds the safe WebAPI traversal limit.", List.of(), null);
  }

  private ProcessFolderEndpointSupport() {
  }

  static void requireAccess() {
    TicketProcessWebApiSupport.requireProcessAccess();
  }

  static @Nonnull TicketProcessManager manager() {
    // Fetched from the plugin manager on each call rather than cached.
    return ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
  }

  static @Nonnull TicketProcessFolder requireFolder(final @Nullable GUID folderId) {
    final TicketProcessFolder folder = manager().getFolder(folderId);
    if (folder == null) {
      throw ApiException.notFound("process_folder_not_found", "The process folder does not exist.");
    }
    return folder;
  }

  static @Nonnull String validateName(final @Nullable String rawName) {
    // Trims surrounding whitespace first, so "  Sales  " becomes "Sales". A null or all-blank name
    // is rejected as missing, and a name still 101 characters long after trimming is rejected as
    // too long.
    final String name = rawName == null ? "" : rawName.trim();
    if (name.isEmpty()) {
      throw ApiException.badRequest("process_folder_name_required", "A folder name is required.", "body", "name");
    }
    if (name.length() > MAXIMUM_NAME_LENGTH) {
      throw ApiException.badRequest("process_folder_name_too_long",
              "The folder name must not exceed 100 characters.", "body", "name");
    }
    return name;
  }

  static void validateMove(
          final @Nonnull TicketProcessFolder current,
          final @Nullable GUID targetParentId,
          final @Nonnull String name
  ) {
    if (current.getParent() == null) {
      throw ApiException.conflict("process_folder_root_immutable",
              "The root process folder cannot be moved or renamed.");
    }
    final TicketProcessFolder targetParent = requireFolder(targetParentId);
    // The subtree includes the folder itself, so moving a folder under itself also counts as a
    // cycle.
    if (containsFolder(current, targetParent.getId())) {
      throw ApiException.conflict("process_folder_cycle", "A folder cannot be moved into its own subtree.");
    }
    final boolean duplicate = targetParent.getSubFolders().stream()
            .anyMatch(folder -> name.equals(folder.getName()) && !Objects.equals(folder.getId(), current.getId()));
    if (duplicate) {
      throw ApiException.conflict("process_folder_name_exists",
              "A folder with this name already exists in the target folder.");
    }
  }

  private static boolean containsFolder(
          final @Nonnull TicketProcessFolder start,
          final @Nullable GUID candidateId
  ) {
    final ArrayDeque<FolderVisit> pending = new ArrayDeque<>();
    // Visits are tracked by id, with object identity as the fallback for folders without an id, so
    // a folder reachable twice is inspected once.
    final Set<TicketProcessFolder> visitedInstances = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<GUID> visitedIds = new HashSet<>();
    pending.add(new FolderVisit(start, 0));
    int inspectedNodes = 0;
    // Stops after 100,000 distinct folders. Anything still queued at that point means the subtree
    // was not fully checked, and the code after the loop turns that into an error.
    while (!pending.isEmpty() && inspectedNodes < MAX_FOLDER_TRAVERSAL_NODES) {
      final FolderVisit visit = pending.removeFirst();
      if (!markVisited(visit.folder(), visitedInstances, visitedIds)) {
        continue;
      }
      inspectedNodes++;
      if (Objects.equals(visit.folder().getId(), candidateId)) {
        return true;
      }
      // A folder at depth 256 is still inspected, but if it has children the walk fails instead of
      // descending further.
      if (visit.depth() < MAX_FOLDER_TRAVERSAL_DEPTH) {
        for (final TicketProcessFolder child : visit.folder().getSubFolders()) {
          enqueueFolder(pending, new FolderVisit(child, visit.depth() + 1));
        }
      } else if (!visit.folder().getSubFolders().isEmpty()) {
        throw folderTraversalLimitExceeded();
      }
    }
    if (!pending.isEmpty()) {
      throw folderTraversalLimitExceeded();
    }
    return false;
  }

  private static void enqueueFolder(
          final @Nonnull ArrayDeque<FolderVisit> pending,
          final @Nonnull FolderVisit visit
  ) {
    // Bounds the queue, because one wide level can add many entries before any of them is
    // inspected.
    if (pending.size() >= MAX_FOLDER_TRAVERSAL_NODES) {
      throw folderTraversalLimitExceeded();
    }
    pending.addLast(visit);
  }

  private static boolean markVisited(
          final @Nonnull TicketProcessFolder folder,
          final @Nonnull Set<TicketProcessFolder> visitedInstances,
          final @Nonnull Set<GUID> visitedIds
  ) {
    final GUID folderId = folder.getId();
    return folderId == null ? visitedInstances.add(folder) : visitedIds.add(folderId);
  }

  private record FolderVisit(@Nonnull TicketProcessFolder folder, int depth) {
  }

  /**
   * The caught exception is not used, so the client always gets the same code and message.
   */
  static @Nonnull ApiException invalidOperation(final @Nonnull IllegalArgumentException exception) {
    return ApiException.conflict("process_folder_operation_invalid",
            "The process-folder operation conflicts with the current folder tree.");
  }
}
