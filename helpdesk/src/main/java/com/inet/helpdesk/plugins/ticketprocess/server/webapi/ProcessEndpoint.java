/*
 * Exposes ticket process definitions through the web API: paged and searchable listing, creation,
 * lookup, saving, deletion, JSON export and JSON import. Each instance holds the editable fields
 * of one process. The private constructors fill it from a stored process for resolve, or with
 * defaults for create. Fields marked @Set carry request values into commit, which builds a model
 * with toModel, validates it, checks the folder and name conflicts, and then creates or updates it
 * through the manager unless preview mode is on. Folder lookups, access checks and list
 * normalization come from the static helpers of ProcessEndpointSupport.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.addFolderProcesses;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.addIfMatching;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.copyWithIdentity;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.findDirectProcess;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.findFolder;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.folderLocations;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.manager;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.moveIfRequired;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.normalizeFolderId;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.normalizeProcessListLimit;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.normalizeProcessListOffset;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.requireAccess;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.requireNonNullProperty;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.toModel;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.uniqueName;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.validateFolder;
import static com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.validateNameConflict;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessCopySupport;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.FolderLocation;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpointSupport.ProcessSummaryCollector;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.ApiUploadedFile;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Process definition.
 */
@ApiEndpoint(path = "/helpdesk/processes", title = "HelpDesk Processes")
@InternalApi
public final class ProcessEndpoint {

  /**
   * Generic text returned whenever an exception carries no message that may be shown to the
   * client.
   */
  private static final String INVALID_PROCESS_MESSAGE = "The process definition is invalid.";

  /**
   * The default and the maximum page size are both 100.
   */
  static final int DEFAULT_PROCESS_LIST_LIMIT = 100;

  static final int MAX_PROCESS_LIST_LIMIT = 100;

  static final int MAX_PROCESS_LIST_OFFSET = 100_000;

  /**
   * Passes on the exception's own text only for a ProcessValidationException with a non-blank
   * message; a null or "   " message, or any other exception type, yields the generic text
   * instead.
   */
  static @Nonnull String validationMessage(@Nonnull RuntimeException e) {
    if (e instanceof ProcessValidationException) {
      String message = e.getMessage();
      if (message != null && !message.isBlank()) {
        return message;
      }
    }
    return INVALID_PROCESS_MESSAGE;
  }

  /**
   * Not settable through the field; the setId setter below discards request values, so the
   * identifier stays the stored or generated one.
   */
  @Get
  private GUID id;

  @Get
  @Set
  private @Nonnull String name;

  @Get
  @Set
  private @Nullable String description;

  @Get
  @Set
  private @Nonnull List<Activity> activities;

  @Get
  @Set
  private @Nullable GUID startActivityId;

  @Get
  @Set
  private @Nonnull List<ParallelTicket> parallelTickets;

  @Get
  @Set
  private @Nonnull TicketProcess.AdditionalResourceAccess autoResourceAccess;

  @Get
  @Set
  private boolean canBeChangedWhenActive;

  @Get
  @Set
  private @Nonnull GUID folderId;

  @Get
  private @Nullable String folderPath;

  /**
   * The identifier is a response-only field; request values are ignored.
   *
   * @param ignored ignored request value
   */
  @Set
  public void setId( @Nullable GUID ignored ) {
    // Response-only value.
  }

  /**
   * Folder path is a response-only field; request values are ignored.
   *
   * @param ignored ignored request value
   */
  @Set
  public void setFolderPath( @Nullable String ignored ) {
    // Response-only value.
  }

  /**
   * False for a process made by create and true for one loaded by resolve; commit sets it after
   * createProcess, so a second commit updates the process instead of creating it twice.
   */
  private boolean existing;

  /**
   * The activity and parallel-ticket lists are copied into new ArrayLists, so edits to this
   * endpoint do not change the lists of the process passed in.
   */
  private ProcessEndpoint( @Nonnull TicketProcess process ) {
    this.id = process.getId();
    this.name = process.getName();
    this.description = process.getDescription();
    this.activities = new ArrayList<>( process.getActivities() );
    this.startActivityId = process.getStart().getId();
    this.parallelTickets = new ArrayList<>( process.getParallelTickets() );
    this.autoResourceAccess = process.getAutoResourceAccess();
    this.canBeChangedWhenActive = process.canBeChangedWhenActive();
    TicketProcessFolder rootFolder = manager().getRootFolder();
    // A process not found anywhere in the folder tree is reported in the root folder with an empty
    // path.
    FolderLocation location = findFolder( rootFolder, this.id );
    this.folderId = location == null ? rootFolder.getId() : location.id();
    this.folderPath = location == null ? "" : location.path();
    this.existing = true;
  }

  /**
   * A new process gets a fresh GUID, an empty name and the root folder; description and
   * startActivityId stay null, canBeChangedWhenActive stays false and existing stays false.
   */
  private ProcessEndpoint() {
    this.id = GUID.generateNew();
    this.name = "";
    this.activities = new ArrayList<>();
    this.parallelTickets = new ArrayList<>();
    this.autoResourceAccess = TicketProcess.AdditionalResourceAccess.NONE;
    this.folderId = manager().getRootFolder().getId();
    this.folderPath = "";
  }

  /**
   * Lists processes, optionally restricted to a folder.
   */
  @Get
  public static @Nonnull List<ProcessSummary> list( @Nullable GUID folderId, @Nullable Boolean recursive,
                                                    @Nullable String query, @Nullable Integer offset,
                                                    @Nullable Integer limit ) {
    // Offset and limit are normalized before any lookup, so out-of-range request values never
    // reach the paging arithmetic below.
    requireAccess();
    int pageOffset = normalizeProcessListOffset( offset );
    int pageLimit = normalizeProcessListLimit( limit );
    TicketProcessFolder rootFolder = manager().getRootFolder();
    TicketProcessFolder selectedFolder = folderId == null ? null : manager().getFolder( folderId );
    // An unknown folder id gives a 404 rather than an empty list.
    if( folderId != null && selectedFolder == null ) {
      throw ApiException.notFound( "process_folder_not_found", "The requested process folder does not exist." );
    }
    // A null recursive flag counts as false.
    boolean includeChildren = Boolean.TRUE.equals( recursive );
    // Trimmed and lowercased with Locale.ROOT so matching does not depend on the server locale; a
    // null query becomes the empty string.
    String normalizedQuery = query == null ? "" : query.trim().toLowerCase( Locale.ROOT );
    // The collector is given the index just past the last requested entry, for example 30 for
    // offset 20 and limit 10.
    ProcessSummaryCollector result = new ProcessSummaryCollector( pageOffset + pageLimit );
    if( selectedFolder == null ) {
      // Without a folder filter, every process from the manager is checked, with locations taken
      // from a map built once from the whole tree; a process missing from the map is passed a null
      // location.
      Map<GUID, FolderLocation> locations = folderLocations( rootFolder );
      for( TicketProcess process : manager().getProcesses() ) {
        addIfMatching( result, process, normalizedQuery, locations.get( process.getId() ), rootFolder );
      }
    } else {
      addFolderProcesses( result, selectedFolder, includeChildren, normalizedQuery, rootFolder );
    }
    List<ProcessSummary> sorted = result.toSortedList();
    // Names are compared case-insensitively, and ties are broken by the id string, so the order is
    // stable and the pages do not overlap.
    sorted.sort( Comparator.comparing( ProcessSummary::name, String.CASE_INSENSITIVE_ORDER )
                           .thenComparing( process -> process.id().toString() ) );
    // An offset at or past the end gives an empty page rather than an exception from subList.
    if( pageOffset >= sorted.size() ) {
      return List.of();
    }
    // The sum is computed in long so a large offset plus limit cannot overflow before the min;
    // with 250 entries, offset 200 and limit 100, end is 250.
    int end = (int)Math.min( sorted.size(), (long)pageOffset + (long)pageLimit );
    // The copy is unmodifiable and does not depend on the sorted list.
    return List.copyOf( sorted.subList( pageOffset, end ) );
  }

  /**
   * Prepares a new process.
   */
  @Create
  public static @Nonnull ProcessEndpoint create() {
    // Only prepares the object in memory; nothing is stored until commit.
    requireAccess();
    return new ProcessEndpoint();
  }

  /**
   * Compact process-list representation.
   *
   * @param id process identifier
   * @param name process name
   * @param description process description
   * @param folderId direct parent folder identifier
   * @param folderPath folder path
   * @param activityCount number of activities
   * @param parallelTicketCount number of configured parallel tickets
   */
  @JsonData
  public record ProcessSummary(
      @Nonnull GUID id,
      @Nonnull String name,
      @Nullable String description,
      @Nonnull GUID folderId,
      @Nonnull String folderPath,
      int activityCount,
      int parallelTicketCount
  ) {
  }

  /**
   * Resolves an existing process.
   */
  @Resolve
  public static @Nullable ProcessEndpoint resolve( @Nonnull GUID processId ) {
    // Returns null for an unknown id instead of throwing.
    requireAccess();
    TicketProcess process = manager().getProcess( processId );
    return process == null ? null : new ProcessEndpoint( process );
  }

  /**
   * Saves the process.
   */
  @Commit
  public void commit( @Nonnull ApiPreviewMode previewMode ) {
    // Null checks run first because request values may have set any of these fields to null, and
    // toModel needs them.
    requireAccess();
    requireNonNullProperty( "name", this.name );
    requireNonNullProperty( "activities", this.activities );
    requireNonNullProperty( "parallelTickets", this.parallelTickets );
    requireNonNullProperty( "autoResourceAccess", this.autoResourceAccess );
    requireNonNullProperty( "folderId", this.folderId );
    TicketProcess proposed;
    try {
      // Any failure while building the model becomes a 400 error, with the message filtered
      // through validationMessage.
      proposed = toModel( this.id, this.name, this.description, this.activities, this.startActivityId,
              this.parallelTickets, this.autoResourceAccess, this.canBeChangedWhenActive );
    } catch( RuntimeException e ) {
      throw new ApiException( 400, "process_invalid", validationMessage( e ), List.of(), e );
    }
    // The folder is normalized and validated before the process itself, so a bad folder is
    // reported even when the process is also invalid.
    this.folderId = normalizeFolderId( this.folderId );
    validateFolder( this.folderId );
    try {
      proposed.validate();
    } catch( RuntimeException e ) {
      throw ApiException.badRequest( "process_invalid", validationMessage( e ), "body", null );
    }
    // The name is checked against the target folder, which may differ from the current one when
    // folderId was changed.
    validateNameConflict( proposed, this.folderId );
    // Preview mode returns only after every check has run, so it reports the same errors as a real
    // save but stores nothing.
    if( previewMode.isEnabled() ) {
      return;
    }
    if( this.existing ) {
      // A process deleted since it was resolved gives a 404 instead of being created again by the
      // update.
      if( manager().getProcess( this.id ) == null ) {
        throw ApiException.notFound( "process_not_found", "The process no longer exists." );
      }
      manager().updateProcess( proposed );
      // The update is stored first, and the process is then moved when the requested folder
      // differs from its current one.
      moveIfRequired( this.id, this.folderId );
    } else {
      manager().createProcess( proposed, this.folderId );
      this.existing = true;
    }
    // The folder fields are refreshed from the tree so the response shows where the process
    // actually is.
    updateLocation();
  }

  /**
   * Deletes the process.
   */
  @Delete
  public void delete() {
    requireAccess();
    // Deleting an unknown id gives a 404.
    if( manager().getProcess( this.id ) == null ) {
      throw ApiException.notFound( "process_not_found", "The process no longer exists." );
    }
    manager().deleteProcess( this.id );
  }

  /**
   * Exports an existing process as JSON.
   *
   * @return exported process
   */
  @Action( path = "export", method = ApiHttpMethod.GET, produces = "application/json" )
  public @Nonnull TicketProcess export() {
    // Exports the stored process, not this endpoint's fields, so unsaved edits are not part of the
    // export.
    requireAccess();
    TicketProcess process = manager().getProcess( this.id );
    if( process == null ) {
      throw ApiException.notFound( "process_not_found", "The process no longer exists." );
    }
    return process;
  }

  /**
   * Behavior when an imported process name or identifier already exists.
   */
  @JsonData
  public enum ConflictMode {
    /**
     * Rejects the import.
     */
    FAIL,
    /**
     * Creates a copy with a new identifier and a unique name.
     */
    COPY,
    /**
     * Overwrites the process with the same identifier or name.
     */
    OVERWRITE
  }

  /**
   * Import options carried with a process document.
   *
   * @param folderId destination folder
   * @param conflictMode conflict behavior
   */
  @JsonData
  public record ImportRequest(@Nullable GUID folderId, @Nullable ConflictMode conflictMode) {
  }

  /**
   * Summary of a completed import.
   *
   * @param processId imported process identifier
   * @param created whether a process was created
   * @param overwritten whether an existing process was replaced
   */
  @JsonData
  public record ImportResult(@Nonnull GUID processId, boolean created, boolean overwritten) {
  }

  /**
   * Imports a JSON process document.
   *
   * @param request destination and import options
   * @param processFile uploaded process document
   * @param previewMode preview mode
   * @return import result
   */
  @Action( path = "import", method = ApiHttpMethod.POST )
  public static @Nonnull ImportResult importProcess( @Nonnull ImportRequest request,
                                                     @Nonnull ApiUploadedFile processFile,
                                                     @Nonnull ApiPreviewMode previewMode ) {
    requireAccess();
    TicketProcess imported;
    try( InputStream stream = processFile.openStream() ) {
      // Parse errors and read errors both give the same 400 response.
      imported = new Json().fromJson( stream, TicketProcess.class );
    } catch( IOException | JsonException e ) {
      throw new ApiException( 400, "process_import_invalid", "The process document is invalid.", List.of(), e );
    }
    // An empty document comes back from the parser as null, which is rejected separately.
    if( imported == null ) {
      throw ApiException.badRequest( "process_import_invalid", "The process document is empty.", "body", null );
    }
    try {
      imported.validate();
    } catch( RuntimeException e ) {
      throw new ApiException( 400, "process_import_invalid", validationMessage( e ), List.of(), e );
    }
    // The destination folder is normalized and validated before any conflict lookup.
    GUID targetFolder = normalizeFolderId( request.folderId() );
    validateFolder( targetFolder );
    TicketProcessManager manager = manager();
    TicketProcess existingById = manager.getProcess( imported.getId() );
    // Name conflicts are looked up only within the target folder, while the id lookup covers all
    // processes.
    TicketProcess existingByName = findDirectProcess( targetFolder, imported.getName() );
    // A missing conflict mode means FAIL, so a match on either id or name rejects the import with
    // 409.
    ConflictMode mode = request.conflictMode() == null ? ConflictMode.FAIL : request.conflictMode();
    boolean overwrite = false;
    GUID targetId = imported.getId();
    String targetName = imported.getName();
    if( mode == ConflictMode.FAIL && ( existingById != null || existingByName != null ) ) {
      throw ApiException.conflict( "process_import_conflict", "The process identifier or name already exists." );
    }
    // COPY always gives a new id and a unique name, even when nothing conflicts.
    if( mode == ConflictMode.COPY ) {
      targetId = GUID.generateNew();
      targetName = uniqueName( targetFolder, targetName );
    } else if( mode == ConflictMode.OVERWRITE ) {
      // When the id matches, that process is replaced; if the name belongs to a different process
      // in the folder, the import fails. For example, if the id matches A but the name "X" belongs
      // to B, the result is 409.
      if( existingById != null ) {
        if( existingByName != null && !existingByName.getId().equals( existingById.getId() ) ) {
          throw ApiException.conflict( "process_import_conflict",
                  "The imported name conflicts with another process in the target folder." );
        }
        overwrite = true;
        targetId = existingById.getId();
      } else if( existingByName != null ) {
        overwrite = true;
        targetId = existingByName.getId();
      }
    }
    // Overwrites keep the target identity, while other imports are copied under targetId, which is
    // the imported id unless COPY replaced it.
    TicketProcess result = overwrite
            ? copyWithIdentity( imported, targetId, targetName )
            : ProcessCopySupport.copyWithNewIdentity( imported, targetId, targetName );
    // The copy is validated again before anything is stored.
    result.validate();
    if( !previewMode.isEnabled() ) {
      if( overwrite ) {
        manager.updateProcess( result );
        // An overwritten process is moved into the target folder, because updateProcess alone does
        // not set a folder.
        manager.moveProcess( result.getId(), targetFolder );
      } else {
        manager.createProcess( result, targetFolder );
      }
    }
    // Created and overwritten are always opposites, and the same result is returned in preview
    // mode even though nothing was stored.
    return new ImportResult( result.getId(), !overwrite, overwrite );
  }

  /**
   * Reads the stored process for callers in this package and gives a 404 if it has been deleted.
   */
  @Nonnull TicketProcess currentProcess() {
    TicketProcess process = manager().getProcess( this.id );
    if( process == null ) {
      throw ApiException.notFound( "process_not_found", "The process no longer exists." );
    }
    return process;
  }

  @Nonnull GUID processId() {
    return this.id;
  }

  /**
   * Validates and stores a whole process built by a caller in this package; unlike commit, it
   * checks neither existence, folder nor name conflicts, and in preview mode it only validates.
   */
  void replaceFromNestedResource( @Nonnull TicketProcess process, @Nonnull ApiPreviewMode previewMode ) {
    requireAccess();
    try {
      process.validate();
    } catch( RuntimeException e ) {
      throw new ApiException( 400, "process_invalid", validationMessage( e ), List.of(), e );
    }
    if( previewMode.isEnabled() ) {
      return;
    }
    manager().updateProcess( process );
  }

  /**
   * Uses the same root-folder fallback as the loading constructor when the process is not found in
   * the tree.
   */
  private void updateLocation() {
    TicketProcessFolder rootFolder = manager().getRootFolder();
    FolderLocation location = findFolder( rootFolder, this.id );
    this.folderId = location == null ? manager().getRootFolder().getId() : location.id();
    this.folderPath = location == null ? "" : location.path();
  }
}
