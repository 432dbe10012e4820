/*
 * Exposes Help Desk ticket actions as an internal web API resource. list, create and resolve each
 * build ActionEndpoint instances, either from a stored ActionVO or as a blank new action.
 * Annotated fields carry the values clients can read or write, and commit validates those values
 * and then adds or updates the action through ActionManager. The existing flag, set when an
 * instance comes from a stored action or after a successful commit, decides whether commit updates
 * or adds. Every entry point first calls requireConfiguration.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The Help Desk administration endpoint for ticket actions. */
@ApiEndpoint(path = "/helpdesk/actions")
@InternalApi
public final class ActionEndpoint // NOSONAR
{
  /**
   * Bit mask for the special flags a client may change; commit keeps all other bits from the
   * stored action.
   */
  private static final int CLIENT_EDITABLE_SPECIAL_FLAGS = 0xc2;
  /**
   * Base special flags for a new action; only the bits outside CLIENT_EDITABLE_SPECIAL_FLAGS
   * survive the merge.
   */
  private static final int NEW_ACTION_SPECIAL_FLAGS = 48;

  @Get
  private int id;

  @Get
  @Set
  private String name;

  @Get
  @Set
  private int statusId;

  @Get
  private boolean internal;

  @Get
  @Set
  private int billingType;

  @Get
  @Set
  private int lumpSumType;

  @Get
  @Set
  private double fixedCharge;

  @Get
  @Set
  private int special;

  @Get
  @Set
  private boolean hiddenToEndUsers;

  @Get
  private boolean active;

  /**
   * Not exposed to clients; false only for an instance from create() until its first successful
   * commit.
   */
  private boolean existing;

  private ActionEndpoint( @Nonnull ActionVO action )
  {
    id = action.getId();
    name = action.getDisplayValue();
    statusId = action.getStatusID();
    internal = action.isInternal();
    billingType = action.getBillingType();
    lumpSumType = action.getLumpSumType();
    fixedCharge = action.getFixedCharge();
    special = action.getSpecial();
    hiddenToEndUsers = action.isHidden();
    active = !action.isDeleted();
    existing = true;
  }

  /**
   * Blank new action: id -1 marks it as not yet stored, and statusId stays 0 until set, so commit
   * fails unless a valid status is supplied.
   */
  private ActionEndpoint()
  {
    id = -1;
    name = "";
    active = true;
  }

  @Get
  public static @Nonnull List<ActionEndpoint> list( @Nullable Boolean includeInactive, @Nullable String query )
  {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    ActionManager manager = ActionManager.getInstance();
    // Inactive means deleted; the shared helper gets the activity predicate, the display name for
    // query matching, a case-insensitive name sort and the constructor that maps each ActionVO to
    // an endpoint.
    return HelpDeskSettingsEndpointSupport.list( manager.getAll( false ), includeInactive, query,
                                                 a -> !a.isDeleted(), ActionVO::getDisplayValue,
                                                 Comparator.comparing( ActionVO::getDisplayValue,
                                                                       String.CASE_INSENSITIVE_ORDER ),
                                                 ActionEndpoint::new );
  }

  @Create
  public static @Nonnull ActionEndpoint create()
  {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    return new ActionEndpoint();
  }

  @Resolve
  public static @Nullable ActionEndpoint resolve( int actionId )
  {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    ActionVO action = ActionManager.getInstance().get( actionId );
    // An unknown id yields null rather than an exception.
    return action == null ? null : new ActionEndpoint( action );
  }

  @Commit
  public void commit()
  {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    ActionManager manager = ActionManager.getInstance();
    // The validated value replaces name, so the stored and echoed name is the one the helper
    // returns.
    name = HelpDeskSettingsEndpointSupport.validateName( name, 50, "action" );
    // billingType must lie between 0 and 2 and lumpSumType between -1 and 3, as passed to the
    // range check.
    HelpDeskSettingsEndpointSupport.validateIntegerRange( billingType, 0, 2, "action_billing_type_invalid",
                                                          "billingType" );
    HelpDeskSettingsEndpointSupport.validateIntegerRange( lumpSumType, -1, 3, "action_lump_sum_type_invalid",
                                                          "lumpSumType" );
    // isFinite rejects NaN and both infinities; zero is accepted.
    if( !Double.isFinite( fixedCharge ) || fixedCharge < 0 )
    {
      throw ApiException.badRequest( "action_fixed_charge_invalid",
                                     "The fixed charge must be a non-negative finite number.", "body", "fixedCharge" );
    }
    // The target status must exist and must not be deleted.
    StatusVO status = StatusManager.getInstance().get( statusId );
    if( status == null || status.isDeleted() )
    {
      throw ApiException.badRequest( "action_status_not_found", "The active target status does not exist.", "body",
                                     "statusId" );
    }
    // The action's own id is passed so an existing action can keep its own name; a new action uses
    // id -1.
    HelpDeskSettingsEndpointSupport.validateUniqueName( manager.getAll( false ), id, name, ActionVO::getId,
                                                        ActionVO::getDisplayValue, "action" );
    // Reloads the stored action, so a deletion between resolve and commit is reported as not found
    // instead of being overwritten.
    ActionVO current = existing ? manager.get( id ) : null;
    if( existing && current == null )
    {
      throw ApiException.notFound( "action_not_found", "The action no longer exists." );
    }
    // Internal and deleted actions are refused, so an inactive action cannot be reactivated or
    // edited here.
    if( current != null && ( current.isInternal() || current.isDeleted() ) )
    {
      throw ApiException.conflict( "action_system_managed",
                                   "A system-managed or inactive action cannot be changed through this API." );
    }
    // Merges before building the VO so the stored flags outside the editable mask are kept.
    special = mergeSpecialFlags( current, special );
    // internal is always written as false, matching the rule above that internal actions are never
    // committed.
    ActionVO updated = new ActionVO( id, name, statusId, false, billingType, lumpSumType, fixedCharge, false,
                                     special, hiddenToEndUsers );
    HelpDeskSettingsEndpointSupport.persist( () -> {
      if( existing )
      {
        manager.update( updated );
      }
      else
      {
        manager.add( updated );
      }
    }, "action" );
    // The id is read back from the persisted VO, then existing is set so a further commit on this
    // instance updates instead of adding again.
    id = updated.getId();
    active = true;
    existing = true;
  }

  /**
   * Example for a new action with requested 0xff: preserved 48 (0x30) & ~0xc2 gives 0x30,
   * requested & 0xc2 gives 0xc2, result 0xf2 (242). Only the 0xc2 bits come from the client.
   */
  static int mergeSpecialFlags( @Nullable ActionVO current, int requestedFlags )
  {
    int preservedFlags = current == null ? NEW_ACTION_SPECIAL_FLAGS : current.getSpecial();
    return ( preservedFlags & ~CLIENT_EDITABLE_SPECIAL_FLAGS ) | ( requestedFlags & CLIENT_EDITABLE_SPECIAL_FLAGS );
  }
}
