/*
 * Exposes ticket categories as an internal web API resource arranged in a parent hierarchy. list,
 * create and resolve produce CategoryEndpoint instances; commit normalizes and validates the name,
 * checks the parent link by running the whole proposed category list through CategoryHierarchy,
 * checks the referenced resource, deactivation rules and end-user visibility, and only then adds
 * or updates through CategoryManager. delete does not remove a record but stores it with its
 * deleted flag set, under the same deactivation and visibility checks. The category with id 0 is
 * never listed, resolved or deleted. Every entry point first calls requireTicketValues.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryHierarchy;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryName;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The Help Desk administration endpoint for ticket categories. */
@ApiEndpoint(path = "/helpdesk/categories")
@InternalApi
public final class CategoryEndpoint // NOSONAR
{
  @Get
  private int id;

  @Get
  @Set
  private String name;

  @Get
  private String path;

  @Get
  @Set
  private int parentId;

  @Get
  @Set
  private int resourceId;

  @Get
  @Set
  private boolean hiddenToEndUsers;

  @Get
  @Set
  @Nullable
  private String sender;

  @Get
  @Set
  private boolean active;

  /**
   * Not exposed to clients; true for instances built from a stored category and after a successful
   * commit, and it selects update versus add.
   */
  private boolean existing;

  /**
   * Declared as a setter so a client-supplied id is accepted without error and discarded.
   */
  @Set
  public void setId( int ignored )
  {
    // The identifier is server-owned; writes are ignored.
  }

  /**
   * Accepted and discarded like the id; path is only refreshed from the persisted VO after commit.
   */
  @Set
  public void setPath( @Nullable String ignored )
  {
    // Paths are derived from the parent relationships during persistence.
  }

  private CategoryEndpoint( @Nonnull CategoryVO category )
  {
    id = category.getId();
    name = category.getDisplayValue();
    path = category.getPath();
    Integer parent = category.getParentCategoryID();
    // A missing parent is represented as 0, the value validateParent treats as top level.
    parentId = parent == null ? 0 : parent;
    resourceId = category.getResourceID();
    hiddenToEndUsers = category.isHidden();
    sender = category.getAbsender();
    active = !category.isDeleted();
    existing = true;
  }

  private CategoryEndpoint()
  {
    // id -1 marks an unsaved category; parentId and resourceId default to 0, meaning top level and
    // no resource.
    id = -1;
    name = "";
    path = "";
    active = true;
  }

  @Get
  public static @Nonnull List<CategoryEndpoint> list( @Nullable Boolean includeInactive, @Nullable String query )
  {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    CategoryManager manager = CategoryManager.getInstance();
    // The category with id 0 is filtered out first; the rest are matched and sorted by full path
    // in natural string order.
    return HelpDeskSettingsEndpointSupport.list( manager.getAll( false ).stream().filter( c -> c.getId() != 0 ).toList(), includeInactive, query,
                                                 c -> !c.isDeleted(), CategoryVO::getPath, Comparator.naturalOrder(),
                                                 CategoryEndpoint::new );
  }

  @Create
  public static @Nonnull CategoryEndpoint create()
  {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    return new CategoryEndpoint();
  }

  @Resolve
  public static @Nullable CategoryEndpoint resolve( int categoryId )
  {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    CategoryVO category = CategoryManager.getInstance().get( categoryId );
    // Id 0 is reported as unknown even when the manager returns a category for it.
    return category == null || categoryId == 0 ? null : new CategoryEndpoint( category );
  }

  @Commit
  public void commit()
  {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    CategoryManager manager = CategoryManager.getInstance();
    // The name is normalized for storage before the length check with a limit of 49.
    name = HelpDeskSettingsEndpointSupport.validateName( CategoryName.normalizeForStorage( name ), 49, "category" );
    // Reloaded so a category removed since resolve is reported as not found.
    CategoryVO current = existing ? manager.get( id ) : null;
    if( existing && current == null )
    {
      throw ApiException.notFound( "category_not_found", "The category no longer exists." );
    }
    validateParent( manager );
    ResourceVO resource = resourceId == 0 ? null : ResourceManager.getInstance().get( resourceId );
    // 0 means no resource; a negative id is always rejected, and a positive id must name a
    // resource that exists and is not deleted. Example: resourceId -3 fails the first test,
    // resourceId 7 with no stored resource fails the second.
    if( resourceId < 0 || resourceId != 0 && ( resource == null || resource.isDeleted() ) )
    {
      throw ApiException.badRequest( "category_resource_not_found", "The referenced resource does not exist.", "body",
                                     "resourceId" );
    }
    // Runs for every commit with active false, including one on a category that is already
    // inactive.
    if( !active )
    {
      requireDeactivationAllowed( manager );
    }
    // The deleted flag is the inverse of active.
    CategoryVO updated = new CategoryVO( id, name, parentId, resourceId, hiddenToEndUsers, !active, sender );
    // Checked against the updated VO so the result reflects this change, including a new hidden
    // flag or deactivation.
    requireEndUserVisibleCategory( manager, updated );
    HelpDeskSettingsEndpointSupport.persist( () -> {
      if( existing )
      {
        manager.update( updated );
      }
      else
      {
        manager.add( updated );
      }
    }, "category" );
    // Id and path are read back from the persisted VO, then existing is set so later commits
    // update.
    id = updated.getId();
    path = updated.getPath();
    existing = true;
  }

  /**
   * Soft delete: the category is stored again with deleted set to true, keeping all its other
   * values.
   */
  @Delete
  public void delete()
  {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    CategoryManager manager = CategoryManager.getInstance();
    CategoryVO current = manager.get( id );
    // Id 0 is treated as not found, matching list and resolve.
    if( current == null || id == 0 )
    {
      throw ApiException.notFound( "category_not_found", "The category no longer exists." );
    }
    requireDeactivationAllowed( manager );
    CategoryVO deleted = new CategoryVO( id, current.getDisplayValue(), current.getParentCategoryID(),
                                         current.getResourceID(), current.isHidden(), true, current.getAbsender() );
    requireEndUserVisibleCategory( manager, deleted );
    HelpDeskSettingsEndpointSupport.persist( () -> manager.update( deleted ), "category" );
  }

  private void validateParent( @Nonnull CategoryManager manager )
  {
    if( parentId < 0 )
    {
      throw ApiException.badRequest( "category_parent_invalid", "The parent identifier must not be negative.", "body",
                                     "parentId" );
    }
    if( parentId != 0 )
    {
      CategoryVO parent = manager.get( parentId );
      if( parent == null || parent.isDeleted() )
      {
        throw ApiException.badRequest( "category_parent_not_found", "The active parent category does not exist.",
                                       "body", "parentId" );
      }
    }
    // Builds the full list as it would look after the change: the edited category replaces its
    // stored entry, or a new one is appended.
    List<CategoryVO> persisted = manager.getAll( false );
    // Capacity leaves room for the appended entry when the category is new.
    List<CategoryVO> proposed = new ArrayList<>( persisted.size() + ( existing ? 0 : 1 ) );
    CategoryVO current = existing ? manager.get( id ) : null;
    // For a new category the flag follows active. For an existing one it is true only if it is
    // already deleted and stays inactive, so deactivating an active category is validated as still
    // active and reactivating one is validated as active.
    boolean deletedForParentValidation = current == null ? !active : current.isDeleted() && !active;
    // A new category is validated under id -1, matching the blank instance from create().
    int validationId = existing ? id : -1;
    CategoryVO changed = new CategoryVO( validationId, name, parentId, resourceId, hiddenToEndUsers,
                                         deletedForParentValidation, sender );
    for( CategoryVO category : persisted )
    {
      proposed.add( existing && category.getId() == id ? changed : category );
    }
    if( !existing )
    {
      proposed.add( changed );
    }
    try
    {
      // Validated against both the proposed and the persisted list; the returned ordering is not
      // used here.
      CategoryHierarchy.validateAndOrder( proposed, persisted );
    }
    catch( CategoryHierarchy.ValidationException ex )
    {
      if( ex.getViolation() == CategoryHierarchy.Violation.CYCLE )
      {
        throw ApiException.conflict( "category_cycle", "A category cannot be its own ancestor." );
      }
      if( ex.getViolation() == CategoryHierarchy.Violation.DUPLICATE_SIBLING_NAME )
      {
        String conflict = ex.getConflictingCategoryPath();
        String message = conflict == null ? "A sibling category with this name already exists."
                                          : "A sibling category conflicts with this name: " + conflict;
        throw ApiException.conflict( "category_name_exists", message );
      }
      if( ex.getViolation() == CategoryHierarchy.Violation.INACTIVE_CATEGORY_CHANGED )
      {
        throw ApiException.conflict( "category_inactive", "Reactivate the category before changing it." );
      }
      // Any other violation is reported as an invalid parent relationship.
      throw ApiException.badRequest( "category_parent_invalid", "The parent relationship is invalid.", "body",
                                     "parentId" );
    }
  }

  private void requireNotReferencedByMailAccount()
  {
    // With no mail account configuration there is nothing to check and the category may be
    // deactivated.
    String accountsJson = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_ACCOUNTS );
    if( accountsJson == null )
    {
      return;
    }
    EmailAccountList accounts = EmailAccountList.valueOf( accountsJson );
    // Null entries and accounts without a category id are skipped; a match on this category's id
    // blocks deactivation.
    boolean referenced = accounts.stream().anyMatch( a -> a != null && a.getCategoryId() != null
        && a.getCategoryId().intValue() == id );
    if( referenced )
    {
      throw ApiException.conflict( "category_mail_account_reference",
                                   "The category is still referenced by a mail account." );
    }
  }

  private void requireDeactivationAllowed( @Nonnull CategoryManager manager )
  {
    // Mail account references and active descendants block deactivation.
    requireNotReferencedByMailAccount();
    // The check reads the persisted categories, so it sees the stored state before this change.
    if( HelpDeskSettingsEndpointSupport.hasActiveCategoryDescendant( id, manager.getAll( false ) ) )
    {
      throw ApiException.conflict( "category_children_active", "The category still has active descendant categories." );
    }
  }

  private static void requireEndUserVisibleCategory( @Nonnull CategoryManager manager, @Nonnull CategoryVO updated )
  {
    // When end users cannot see the category field at all, no category has to stay visible to
    // them.
    if( Tickets.FIELD_CATEGORY_ID.getEnduserEditability() == MandatoryFieldVO.MandatoryType.HIDDEN )
    {
      return;
    }
    // The shared helper judges the stored categories with updated in place, and a change that
    // would leave none visible is refused.
    if( HelpDeskSettingsEndpointSupport.leavesNoVisibleCategory( manager.getAll( false ), updated ) )
    {
      throw ApiException.conflict( "category_enduser_visibility",
                                   "At least one active category must remain visible to end users." );
    }
  }
}
