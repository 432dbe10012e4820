/*
 * Exposes HelpDesk user classes as a Web API resource: list and resolve build instances from
 * stored UserClassVO records, create returns a blank one, and commit validates the fields and
 * writes them back. Commit saves the class record first and then syncs supervisor memberships; if
 * that sync throws, it restores the earlier record and supervisors and reports a 500. Delete is a
 * soft delete that writes the same record back with its deleted flag set. Both deactivating
 * through commit and deleting are refused for the default user class or a class still assigned to
 * users.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Endpoint DTO for HelpDesk-specific user classes. */
@ApiEndpoint( path = "/helpdesk/user-classes" )
@InternalApi
public final class UserClassEndpoint {

  /**
   * Stays -1 for a blank definition until commit reads the id back from the persisted VO.
   */
  @Get
  private int id;

  @Get
  @Set
  private String name;

  @Get
  @Set
  private int defaultPriorityId;

  @Get
  @Set
  private int defaultResourceId;

  @Get
  @Set
  private java.util.Set<GUID> supervisorIds;

  @Get
  @Set
  private boolean active;

  /**
   * Not exposed over the API; true when built from a stored record or after a successful commit,
   * and it makes commit choose update over add and answer 404 if the record vanished.
   */
  private boolean existing;

  /**
   * The default priority is taken from the SLA id, and active is the inverse of the record's
   * deleted flag; supervisors are resolved to account GUIDs.
   */
  private UserClassEndpoint( @Nonnull UserClassVO userClass ) {
    id = userClass.getId();
    name = userClass.getDisplayValue();
    defaultPriorityId = userClass.getSLAID();
    defaultResourceId = userClass.getDefaultAuthorisationResource();
    supervisorIds = getSupervisorIds( userClass.getId() );
    active = !userClass.isDeleted();
    existing = true;
  }

  /**
   * Priority and resource ids stay 0, meaning no default, and existing stays false so commit adds
   * a new record.
   */
  private UserClassEndpoint() {
    id = -1;
    name = "";
    supervisorIds = new HashSet<>();
    active = true;
  }

  /**
   * Lists ticket user classes.
   *
   * @param includeInactive whether deleted classes should be included
   * @param query optional name filter
   * @return classes sorted by name
   */
  @Get
  public static @Nonnull List<UserClassEndpoint> list( @Nullable Boolean includeInactive, @Nullable String query ) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    UserClassManager manager = UserClassManager.getInstance();
    // A class counts as active when it is not deleted; both the name filter and the
    // case-insensitive sort use the display value.
    return HelpDeskSettingsEndpointSupport.list( manager.getAll( false ), includeInactive, query, value -> !value.isDeleted(), UserClassVO::getDisplayValue,
                 Comparator.comparing( UserClassVO::getDisplayValue, String.CASE_INSENSITIVE_ORDER ), UserClassEndpoint::new );
  }

  /** @return a blank user-class definition */
  @Create
  public static @Nonnull UserClassEndpoint create() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    return new UserClassEndpoint();
  }

  /**
   * Resolves a user class by id.
   *
   * @param userClassId user class id
   * @return the user class, or {@code null}
   */
  @Resolve
  public static @Nullable UserClassEndpoint resolve( int userClassId ) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    UserClassVO userClass = UserClassManager.getInstance().get( userClassId );
    return userClass == null ? null : new UserClassEndpoint( userClass );
  }

  /** Persists this user class. */
  @Commit
  public void commit() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    UserClassManager manager = UserClassManager.getInstance();
    // The validated name is stored back into the field before the uniqueness check and before it
    // is written.
    name = HelpDeskSettingsEndpointSupport.validateName( name, 255, "user_class" );
    HelpDeskSettingsEndpointSupport.validateUniqueName( manager.getAll( false ), id, name, UserClassVO::getId, UserClassVO::getDisplayValue, "user_class" );
    PriorityVO defaultPriority = defaultPriorityId == 0 ? null : PriorityManager.getInstance().get( defaultPriorityId );
    // 0 means no default priority; any other id, negative ones included, must name an existing
    // priority that is not deleted.
    if( defaultPriorityId != 0 && (defaultPriority == null || defaultPriority.isDeleted()) ) {
      throw ApiException.badRequest( "user_class_priority_not_found", "The default priority does not exist.", "body", "defaultPriorityId" );
    }
    ResourceVO defaultResource = defaultResourceId == 0 ? null : ResourceManager.getInstance().get( defaultResourceId );
    // Unlike priorities, a negative resource id such as -3 is rejected even if the lookup returned
    // a record.
    if( defaultResourceId < 0 || (defaultResourceId != 0 && (defaultResource == null || defaultResource.isDeleted())) ) {
      throw ApiException.badRequest( "user_class_resource_not_found", "The default resource does not exist.", "body", "defaultResourceId" );
    }
    validateSupervisors();
    // The stored record is read again so a class deleted since it was resolved fails with 404
    // instead of being recreated by update.
    UserClassVO current = existing ? manager.get( id ) : null;
    if( existing && current == null ) {
      throw ApiException.notFound( "user_class_not_found", "The user class no longer exists." );
    }
    // Also runs when the class was already inactive, so saving an inactive class that users still
    // reference fails with a conflict.
    if( !active ) {
      requireDeactivationAllowed();
    }
    // A separate copy of the stored values, taken before the write, so rollback can put them back.
    UserClassVO previous = current == null ? null : new UserClassVO( current.getId(), current.getDisplayValue(), current.getSLAID(),
                                                                       current.getDefaultAuthorisationResource(), current.isDeleted() );
    // A new class has no prior supervisors; on rollback this empty set makes replaceSupervisors
    // drop every membership added.
    java.util.Set<GUID> previousSupervisorIds = current == null ? java.util.Set.of() : getSupervisorIds( id );
    UserClassVO updated = new UserClassVO( id, name, defaultPriorityId, defaultResourceId, !active );
    HelpDeskSettingsEndpointSupport.persist( () -> {
      if( existing ) {
        manager.update( updated );
      } else {
        manager.add( updated );
      }
    }, "user_class" );
    // Read back from the VO passed to persist, so the supervisor sync and later calls use the id
    // held there after add or update.
    id = updated.getId();
    try {
      // Runs only after the record is saved; on failure existing stays unchanged, so a new class
      // is still treated as unsaved.
      replaceSupervisors( manager, id, supervisorIds );
    } catch( RuntimeException exception ) {
      restorePreviousState( manager, id, previous, previousSupervisorIds, exception );
      throw new ApiException( 500, "user_class_persistence_failed",
                              "The user class supervisors could not be persisted.", List.of(), exception );
    }
    existing = true;
  }

  /** Soft-deletes this user class. */
  @Delete
  public void delete() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    UserClassManager manager = UserClassManager.getInstance();
    // Delete uses the stored record, not this object's edited fields, so pending name or priority
    // changes are not written.
    UserClassVO current = manager.get( id );
    if( current == null ) {
      throw ApiException.notFound( "user_class_not_found", "The user class no longer exists." );
    }
    requireDeactivationAllowed();
    // Name, SLA and resource are kept and only the deleted flag is set; supervisor memberships are
    // left untouched.
    HelpDeskSettingsEndpointSupport.persist( () -> manager.update( new UserClassVO( id, current.getDisplayValue(), current.getSLAID(),
                                                    current.getDefaultAuthorisationResource(), true ) ), "user_class" );
  }

  /**
   * Memberships whose user account cannot be resolved are skipped, so the set can be smaller than
   * the membership list.
   */
  private static @Nonnull java.util.Set<GUID> getSupervisorIds( int userClassId ) {
    java.util.Set<GUID> result = new HashSet<>();
    for( UserClassManager.SupervisorMemberShip membership : UserClassManager.getInstance().getSupervisorsOf( userClassId ) ) {
      UserAccount account = HDUsersAndGroups.getUserAccountSave( membership.getUserID() );
      if( account != null ) {
        result.add( account.getID() );
      }
    }
    return result;
  }

  /**
   * A null set is rejected, while an empty one clears all supervisors; each GUID must map to a
   * user id of 0 or more.
   */
  private void validateSupervisors() {
    if( supervisorIds == null ) {
      throw ApiException.badRequest( "user_class_supervisors_required", "Supervisor identifiers are required.", "body",
                                     "supervisorIds" );
    }
    for( GUID supervisorId : supervisorIds ) {
      if( supervisorId == null || HDUsersAndGroups.getUserID( supervisorId ) < 0 ) {
        throw ApiException.badRequest( "user_class_supervisor_not_found", "A supervisor account does not exist.", "body",
                                       "supervisorIds" );
      }
    }
  }

  /**
   * Computes a diff against the stored memberships: with current {A, B} and desired {B, C}, A is
   * removed, B is matched and kept, and only C is added. Memberships whose account no longer
   * resolves are always removed.
   */
  private static void replaceSupervisors( @Nonnull UserClassManager manager, int userClassId,
                                          @Nonnull java.util.Set<GUID> desiredSupervisorIds ) {
    java.util.Set<GUID> remaining = new HashSet<>( desiredSupervisorIds );
    List<UserClassManager.SupervisorMemberShip> currentMemberships = new ArrayList<>( manager.getSupervisorsOf( userClassId ) );
    for( UserClassManager.SupervisorMemberShip membership : currentMemberships ) {
      UserAccount account = HDUsersAndGroups.getUserAccountSave( membership.getUserID() );
      GUID accountId = account == null ? null : account.getID();
      if( accountId == null || !remaining.remove( accountId ) ) {
        manager.removeSupervisorMemberShip( membership.getUserID(), userClassId );
      }
    }
    for( GUID accountId : remaining ) {
      manager.addOrUpdateSupervisorMemberShip(
          HDUsersAndGroups.getUserID( accountId ), userClassId, "" );
    }
  }

  /**
   * Supervisors are restored before the class record, and each step's failure is attached to the
   * original exception as suppressed so the second step still runs. A null previous means the
   * class was newly added, so it is removed again.
   */
  static void restorePreviousState( @Nonnull UserClassManager manager, int userClassId,
                                    @Nullable UserClassVO previous, @Nonnull java.util.Set<GUID> previousSupervisorIds,
                                    @Nonnull RuntimeException originalFailure ) {
    try {
      replaceSupervisors( manager, userClassId, previousSupervisorIds );
    } catch( RuntimeException rollbackFailure ) {
      originalFailure.addSuppressed( rollbackFailure );
    }
    try {
      if( previous == null ) {
        manager.remove( userClassId );
      } else {
        manager.update( previous );
      }
    } catch( Exception rollbackFailure ) {
      originalFailure.addSuppressed( rollbackFailure );
    }
  }

  private void requireDeactivationAllowed() {
    // The default class is the default value of the user class field; deactivating it would leave
    // that default pointing at a deleted class.
    Integer defaultClass = (Integer)HDUsersAndGroups.FIELD_CLASS_ID.getDefaultValue();
    if( defaultClass != null && defaultClass.intValue() == id ) {
      throw ApiException.conflict( "user_class_default", "The default user class cannot be deactivated." );
    }
    // Searches users whose groupid equals this class id; any single hit blocks deactivation.
    SearchCommand command = new SearchCommand( "groupid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( id ) );
    if( !UserManager.getInstance().getSearchEngine().search( command ).getEntries().isEmpty() ) {
      throw ApiException.conflict( "user_class_in_use", "The user class is still assigned to users." );
    }
  }
}
