/*
 * Exposes the Forms folder tree as a web API resource, each instance being a snapshot of one
 * folder with its sharing, forms and direct child folders. Instances come from list for the root
 * folder, from resolve for a folder by id, or from create for a new unsaved folder that gets a
 * fresh id and sits under the root. commit, delete, deleteTree and formsPage then act on that
 * snapshot through FormsManager. The existing flag separates loaded folders from new ones and
 * decides whether commit updates or creates. Sharing converts between the FormDir member list and
 * the API's mode plus members via FormsFolderEndpointSupport. A folder with a null parentId is
 * treated as the root and cannot be changed or deleted.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resource-oriented Forms folder API.
 */
@ApiEndpoint( path = "/helpdesk/forms/folders" )
@InternalApi
public final class FolderEndpoint
{
  /**
   * Orders folders by name ignoring case, then by id string, so names that differ only in case
   * still sort in a stable order.
   */
  private static final Comparator<FormDir> FOLDER_COMPARATOR = Comparator //
      .comparing( FormDir::getName, String.CASE_INSENSITIVE_ORDER ) //
      .thenComparing( folder -> folder.getFolderID().toString() );

  /**
   * Same ordering rule as for folders: name ignoring case, then id string.
   */
  private static final Comparator<HDForm> FORM_COMPARATOR = Comparator //
      .comparing( HDForm::getName, String.CASE_INSENSITIVE_ORDER ) //
      .thenComparing( form -> form.getId().toString() );

  @Get
  @Nonnull
  private GUID id;

  @Get
  @Set
  @Nullable
  private GUID parentId;

  @Get
  @Set
  @Nonnull
  private String name;

  @Get
  @Set
  @Nonnull
  private FolderSharingMode sharingMode;

  @Get
  @Set
  @Nonnull
  private List<@Nonnull FolderSharingMember> members;

  @Get
  @Nonnull
  private List<FormApiModels.@Nonnull FormSummary> forms;

  @Get
  @Nonnull
  private List<FormApiModels.@Nonnull FolderSummary> children;

  /**
   * Accepts an id value and ignores it. Folder identity is immutable.
   *
   * @param ignored ignored.
   */
  @Set
  public void setId( @Nullable GUID ignored )
  {
    // Folder identity is immutable.
  }

  /**
   * True for folders loaded from FormsManager and false for a created one until commit succeeds.
   * commit uses it to choose between update and create, and to tell the root (existing, null
   * parent) from a new folder whose parent was cleared.
   */
  private boolean existing;

  /**
   * Copies the folder's state at load time; forms and direct children are sorted once here, so
   * later changes in FormsManager are not seen by this instance.
   */
  private FolderEndpoint( @Nonnull FormDir folder, @Nonnull FormsManager manager )
  {
    this.id = folder.getFolderID();
    this.parentId = folder.getParentId();
    this.name = folder.getName();
    this.sharingMode = FormsFolderEndpointSupport.modeOf( folder.getSharings() );
    this.members = membersOf( folder.getSharings() );
    this.forms = manager.listFormsInFolder( id ).stream().sorted( FORM_COMPARATOR ).map( FormApiMapper::toSummary )
        .toList();
    this.children = folder.getChildren().stream().sorted( FOLDER_COMPARATOR ).map( FolderEndpoint::toSummary ).toList();
    this.existing = true;
  }

  /**
   * Defaults for a new folder: fresh id, root as parent, empty name, private sharing and empty
   * lists. existing stays false, so commit will create it.
   */
  private FolderEndpoint()
  {
    this.id = GUID.generateNew();
    this.parentId = FormsManager.getInstance().getRootFolderID();
    this.name = "";
    this.sharingMode = FolderSharingMode.PRIVATE;
    this.members = List.of();
    this.forms = List.of();
    this.children = List.of();
  }

  private static @Nonnull List<@Nonnull FolderSharingMember> membersOf(
      @Nullable List<UsersOrGroupsSelection.@Nonnull SelectedMember> sharings )
  {
    // A folder without sharings yields no members; otherwise each selected member keeps its type
    // and id.
    if( sharings == null )
    {
      return List.of();
    }
    return sharings.stream()
        .map( member -> new FolderSharingMember( member.getType(), member.getId() ) )
        .toList();
  }

  /**
   * Returns the Forms root folder.
   *
   * @return the root folder.
   */
  @Get
  public static @Nonnull FolderEndpoint list()
  {
    FormsManager manager = FormsManager.getInstance();
    FormDir parent = manager.getFolder( manager.getRootFolderID() );
    // A missing root is reported as not found, not returned as null.
    if( parent == null )
    {
      throw ApiException.notFound( "folder_not_found", "The Forms root folder does not exist." );
    }
    return new FolderEndpoint( parent, manager );
  }

  /**
   * Child summaries derive their sharing mode the same way as the full folder view.
   */
  private static FormApiModels.@Nonnull FolderSummary toSummary( @Nonnull FormDir folder )
  {
    return new FormApiModels.FolderSummary( folder.getFolderID(), folder.getParentId(),
        folder.getName(), FormsFolderEndpointSupport.modeOf( folder.getSharings() ) );
  }

  @Create
  public static @Nonnull FolderEndpoint create()
  {
    return new FolderEndpoint();
  }

  @Resolve
  public static @Nullable FolderEndpoint resolve( @Nonnull GUID folderId )
  {
    FormsManager manager = FormsManager.getInstance();
    FormDir folder = manager.getFolder( folderId );
    // Returns null, not an exception, when the id matches no folder.
    return folder == null ? null : new FolderEndpoint( folder, manager );
  }

  /**
   * Searches forms directly below this folder.
   *
   * @param query optional name/title filter.
   * @param start start index.
   * @param limit limit.
   * @return searchable folder form page.
   */
  @Action( path = "forms/page", method = ApiHttpMethod.GET )
  public FormApiModels.@Nonnull FormPage formsPage( @Nullable String query, @Nullable Integer start,
      @Nullable Integer limit )
  {
    // Paging arguments are checked before any lookup, so bad paging fails even for a folder that
    // no longer exists.
    FormPageSupport.validate( start, limit );
    FormsManager manager = FormsManager.getInstance();
    // The folder is looked up again because this instance is only a snapshot and the folder may
    // have been deleted since.
    if( manager.getFolder( id ) == null )
    {
      throw ApiException.notFound( "folder_not_found", "The folder does not exist." );
    }
    // The query is trimmed and lowercased; a null or blank query matches every form. For example,
    // " Leave " becomes "leave" and matches a form named "Leave request" or titled "Annual leave".
    String normalizedQuery = query == null ? "" : query.trim().toLowerCase( Locale.ROOT );
    List<FormApiModels.@Nonnull FormSummary> summaries = manager.listFormsInFolder( id ).stream()
        .sorted( FORM_COMPARATOR )
        .filter( form -> normalizedQuery.isEmpty()
            || contains( form.getName(), normalizedQuery )
            || contains( form.getTitle(), normalizedQuery ) )
        .map( FormApiMapper::toSummary ).toList();
    // Sorting and filtering happen before paging, so start and limit index into the matching forms
    // only.
    return FormPageSupport.page( summaries, start, limit );
  }

  /**
   * Creates or updates the folder.
   */
  @Commit
  public void commit()
  {
    FormsManager manager = FormsManager.getInstance();
    // The name is validated first, so an invalid name is reported before any parent or root check.
    String validatedName = FormsFolderEndpointSupport.validateName( name );
    // A loaded folder without a parent is the root, which cannot be changed.
    if( existing && parentId == null )
    {
      throw ApiException.conflict( "folder_root_protected", "The root folder cannot be changed." );
    }
    // Reached only for a new folder whose parentId was cleared.
    if( parentId == null )
    {
      throw ApiException.badRequest( "folder_parent_required", "A non-root folder requires a parentId.", "body",
          "parentId" );
    }
    if( manager.getFolder( parentId ) == null )
    {
      throw ApiException.notFound( "folder_parent_not_found", "The requested parent folder does not exist." );
    }
    List<UsersOrGroupsSelection.@Nonnull SelectedMember> sharings = FormsFolderEndpointSupport //
        .toSharings( sharingMode, members );
    if( existing )
    {
      try
      {
        // An IllegalArgumentException from the update becomes a 409 conflict carrying its message,
        // or a default text if the message is null.
        manager.updateFolder( id, parentId, validatedName, sharings );
      }
      catch( IllegalArgumentException exception )
      {
        String message = exception.getMessage() == null
            ? "The folder update conflicts with the current folder tree."
            : exception.getMessage();
        throw ApiException.conflict( "folder_update_conflict", message );
      }
    }
    else
    {
      try
      {
        // The id returned by FormsManager replaces the generated one. existing is set only after a
        // successful create, so a failed create leaves the instance as a new folder.
        id = manager.createFolder( new FormDir( validatedName, parentId, sharings ) );
      }
      catch( IllegalArgumentException exception )
      {
        String message = exception.getMessage() == null
            ? "The folder cannot be created in the requested parent."
            : exception.getMessage();
        throw ApiException.conflict( "folder_create_conflict", message );
      }
      existing = true;
    }
    // Keeps the validated name so that later reads of this instance match what was saved.
    name = validatedName;
  }

  /**
   * Deletes the folder only when it is empty.
   */
  @Delete
  public void delete()
  {
    FormsManager manager = FormsManager.getInstance();
    // The root check uses this snapshot's parentId before the folder is looked up again.
    if( parentId == null )
    {
      throw ApiException.conflict( "folder_root_protected", "The root folder cannot be deleted." );
    }
    FormDir folder = manager.getFolder( id );
    if( folder == null )
    {
      throw ApiException.notFound( "folder_not_found", "The folder no longer exists." );
    }
    // Empty means no child folders and no forms directly in this folder.
    if( !folder.getChildren().isEmpty() || !manager.listFormsInFolder( id ).isEmpty() )
    {
      throw ApiException.conflict( "folder_not_empty", "Only empty folders can be deleted without confirmation." );
    }
    manager.deleteFolder( id );
  }

  /**
   * Recursively deletes this folder and all descendants.
   *
   * @param confirm must be {@code true}.
   */
  @Action( path = "tree", method = ApiHttpMethod.DELETE )
  public void deleteTree( boolean confirm )
  {
    // Requires confirm=true before the root check; unlike delete, it skips the emptiness check and
    // calls deleteFolder directly.
    if( !confirm )
    {
      throw ApiException.badRequest( "folder_delete_confirmation_required",
          "Recursive deletion requires confirm=true.", "query", "confirm" );
    }
    if( parentId == null )
    {
      throw ApiException.conflict( "folder_root_protected", "The root folder cannot be deleted." );
    }
    FormsManager.getInstance().deleteFolder( id );
  }

  private static boolean contains( @Nullable String value, @Nonnull String query )
  {
    // Case-insensitive containment; the query must already be lowercased, and a null value never
    // matches.
    return value != null && value.toLowerCase( Locale.ROOT ).contains( query );
  }
}
