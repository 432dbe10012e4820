/*
 * Exposes the ticket-process folder tree over the WebAPI, with each instance holding a snapshot of
 * one folder. A snapshot is built from a stored folder by list (the root) and resolve, or built
 * blank by create. Clients change name and parentId on the snapshot, and commit then validates
 * them through ProcessFolderEndpointSupport. commit either moves the stored folder or creates a
 * new one, and skips the write in preview mode. The existing flag selects between move and create,
 * while delete and deleteTree remove non-root folders, plain delete only when the folder is empty.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI endpoint for process folders.
 */
@ApiEndpoint( path = "/helpdesk/processes/folders" )
@InternalApi
public final class ProcessFolderEndpoint {

  /**
   * Orders folders by name ignoring case, then by the id string, so equal names such as "Archive"
   * and "archive" still come out in a fixed order.
   */
  private static final @Nonnull Comparator<TicketProcessFolder> FOLDER_COMPARATOR =
          Comparator.comparing(TicketProcessFolder::getName, String.CASE_INSENSITIVE_ORDER)
                  .thenComparing(folder -> folder.getId().toString());

  /**
   * Same ordering rule, applied to the processes listed in a folder.
   */
  private static final @Nonnull Comparator<TicketProcess> PROCESS_COMPARATOR =
          Comparator.comparing(TicketProcess::getName, String.CASE_INSENSITIVE_ORDER)
                  .thenComparing(process -> process.getId().toString());

  /**
   * Accepts an identifier from the client without applying it.
   */
  @Set
  public void setId(@SuppressWarnings("unused") final @Nullable GUID id) {
    // The folder identifier cannot be changed by the client.
  }

  /**
   * Clients can read this but not change it, because setId discards its input. It holds the loaded
   * id, the generated id, or the id returned by createFolder.
   */
  @Get
  private GUID id;

  @Get
  @Set
  private String name;

  /**
   * Null only for the root folder. A blank snapshot starts with the root's id, so a new folder
   * goes under the root unless the client sets another parent.
   */
  @Get
  @Set
  private @Nullable GUID parentId;

  @Get
  private List<ProcessSummary> processes;

  @Get
  private List<FolderSummary> children;

  /**
   * True when the snapshot mirrors a stored folder, and commit uses it to choose a move over a
   * create. It stays false in the blank constructor until a non-preview commit succeeds.
   */
  private boolean existing;

  /**
   * Processes and subfolders are sorted before they are turned into summaries, so repeated reads
   * list them in the same order.
   */
  private ProcessFolderEndpoint(final @Nonnull TicketProcessFolder folder) {
    this.id = folder.getId();
    this.name = folder.getName();
    this.parentId = folder.getParent() == null ? null : folder.getParent().getId();
    this.processes = folder.getProcesses().stream()
            .sorted(PROCESS_COMPARATOR)
            .map(ProcessSummary::from)
            .toList();
    this.children = folder.getSubFolders().stream()
            .sorted(FOLDER_COMPARATOR)
            .map(FolderSummary::from)
            .toList();
    this.existing = true;
  }

  /**
   * Blank snapshot for create: a fresh GUID is proposed as the id, but nothing is stored until
   * commit.
   */
  private ProcessFolderEndpoint() {
    this.id = GUID.generateNew();
    this.name = "";
    this.parentId = ProcessFolderEndpointSupport.manager().getRootFolder().getId();
    this.processes = List.of();
    this.children = List.of();
  }

  /**
   * The collection read returns only the root folder, and deeper levels are reached through its
   * children summaries and resolve.
   */
  @Get
  public static @Nonnull ProcessFolderEndpoint list() {
    ProcessFolderEndpointSupport.requireAccess();
    return new ProcessFolderEndpoint(ProcessFolderEndpointSupport.manager().getRootFolder());
  }

  @Create
  public static @Nonnull ProcessFolderEndpoint create() {
    ProcessFolderEndpointSupport.requireAccess();
    return new ProcessFolderEndpoint();
  }

  @Resolve
  public static @Nullable ProcessFolderEndpoint resolve(final @Nonnull GUID id) {
    ProcessFolderEndpointSupport.requireAccess();
    final TicketProcessFolder folder = ProcessFolderEndpointSupport.manager().getFolder(id);
    // An unknown id yields null rather than an exception.
    return folder == null ? null : new ProcessFolderEndpoint(folder);
  }

  @Commit
  public void commit(final @Nonnull ApiPreviewMode previewMode) {
    ProcessFolderEndpointSupport.requireAccess();
    final TicketProcessManager manager = ProcessFolderEndpointSupport.manager();
    // Re-reads the stored folder so the checks below see the current tree, not the state captured
    // when the snapshot was built.
    final TicketProcessFolder current = this.existing ? manager.getFolder(this.id) : null;
    if (this.existing && current == null) {
      throw ApiException.notFound("process_folder_not_found", "The process folder no longer exists.");
    }
    // The root check runs before name validation, so updating the root fails with a conflict even
    // when the name is also invalid.
    if (this.existing && current.getParent() == null) {
      throw ApiException.conflict("process_folder_root_immutable",
              "The root process folder cannot be moved or renamed.");
    }
    final String normalizedName = ProcessFolderEndpointSupport.validateName(this.name);
    // An unknown target parent fails here as not found, before anything is written.
    final TicketProcessFolder targetParent = ProcessFolderEndpointSupport.requireFolder(this.parentId);
    if (this.existing) {
      // Also rejects a target inside the folder's own subtree and a name clash with a sibling. The
      // folder itself is excluded from the clash check, so saving it in place with its current
      // name passes.
      ProcessFolderEndpointSupport.validateMove(current, targetParent.getId(), normalizedName);
      if (!previewMode.isEnabled()) {
        try {
          // Rejections from the manager that get past the checks above are turned into a conflict
          // response.
          manager.moveFolder(this.id, targetParent.getId(), normalizedName);
        } catch (final IllegalArgumentException exception) {
          throw ProcessFolderEndpointSupport.invalidOperation(exception);
        }
      }
    } else {
      // Exact, case-sensitive match: "Sales" blocks another "Sales" but not "sales".
      final boolean duplicate = targetParent.getSubFolders().stream()
              .anyMatch(child -> normalizedName.equals(child.getName()));
      if (duplicate) {
        throw ApiException.conflict("process_folder_name_exists",
                "A folder with this name already exists in the target folder.");
      }
      if (!previewMode.isEnabled()) {
        try {
          // The manager's returned id replaces the proposed one, because the reload below looks
          // the folder up by this.id.
          this.id = manager.createFolder(this.id, targetParent.getId(), normalizedName);
        } catch (final IllegalArgumentException exception) {
          throw ProcessFolderEndpointSupport.invalidOperation(exception);
        }
      }
    }
    this.name = normalizedName;
    this.parentId = targetParent.getId();
    // In preview, the normalized name and parent are reported, but processes, children and
    // existing keep their earlier values, since nothing was saved.
    if (previewMode.isEnabled()) {
      return;
    }
    this.existing = true;
    // Reloads so the response reflects what was stored. If the lookup returns null, the committed
    // values set above are kept.
    final TicketProcessFolder saved = manager.getFolder(this.id);
    if (saved != null) {
      this.id = saved.getId();
      this.name = saved.getName();
      this.parentId = saved.getParent() == null ? null : saved.getParent().getId();
      this.processes = saved.getProcesses().stream()
              .sorted(PROCESS_COMPARATOR)
              .map(ProcessSummary::from)
              .toList();
      this.children = saved.getSubFolders().stream()
              .sorted(FOLDER_COMPARATOR)
              .map(FolderSummary::from)
              .toList();
    }
  }

  @Delete
  public void delete() {
    ProcessFolderEndpointSupport.requireAccess();
    final TicketProcessFolder folder = ProcessFolderEndpointSupport.requireFolder(this.id);
    if (folder.getParent() == null) {
      throw ApiException.conflict("process_folder_root_immutable", "The root process folder cannot be deleted.");
    }
    // Plain delete requires an empty folder, and deleteTree leaves this check out.
    if (!folder.getProcesses().isEmpty() || !folder.getSubFolders().isEmpty()) {
      throw ApiException.conflict("process_folder_not_empty", "Only an empty process folder can be deleted normally.");
    }
    // A false result is reported as not found.
    if (!ProcessFolderEndpointSupport.manager().deleteFolder(this.id)) {
      throw ApiException.notFound("process_folder_not_found", "The process folder no longer exists.");
    }
  }

  /**
   * Needs an explicit confirm=true and skips the emptiness check that delete applies, leaving the
   * folder's contents to deleteFolder.
   */
  @Action( path = "tree", method = ApiHttpMethod.DELETE )
  public void deleteTree(final boolean confirm) {
    ProcessFolderEndpointSupport.requireAccess();
    if (!confirm) {
      throw ApiException.badRequest("process_folder_confirmation_required",
              "Recursive deletion requires confirm=true.", "query", "confirm");
    }
    final TicketProcessFolder folder = ProcessFolderEndpointSupport.requireFolder(this.id);
    if (folder.getParent() == null) {
      throw ApiException.conflict("process_folder_root_immutable", "The root process folder cannot be deleted.");
    }
    if (!ProcessFolderEndpointSupport.manager().deleteFolder(this.id)) {
      throw ApiException.notFound("process_folder_not_found", "The process folder no longer exists.");
    }
  }

  /**
   * Flat entry for one process in a folder listing.
   */
  @JsonData
  public record ProcessSummary(
          @Nonnull GUID id,
          @Nonnull String name,
          @Nullable String description
  ) {
    private static @Nonnull ProcessSummary from(final @Nonnull TicketProcess process) {
      return new ProcessSummary(process.getId(), process.getName(), process.getDescription());
    }
  }

  @JsonData
  public record FolderSummary(
          @Nonnull GUID id,
          @Nonnull String name,
          @Nonnull GUID parentId
  ) {
    private static @Nonnull FolderSummary from(final @Nonnull TicketProcessFolder folder) {
      // Used only for entries taken from a folder's subfolder list.
      return new FolderSummary(folder.getId(), folder.getName(), folder.getParent().getId());
    }
  }
}
