package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides convenient method for checking whether a ticket not belonging to an inquiry
 * requires ticket reactivation and ticket authorization in order to apply a set of given actions according an instance of {@link QuickTicketVO QuickTicketVO}.
 */
public class AutoReactAndAuthChecker {

  /**
   * Checks whether a ticket not belonging to an inquiry
   * requires ticket reactivation and ticket authorization in order to apply a set of given actions according an instance of {@link QuickTicketVO QuickTicketVO}<br>
   * or not.
   *
   * @param ticket ticket. Must not be null.
   * @param idsOfActionsToApply list with IDs of actions that should be applied. Must not be null.
   * @return result of check. Must not be null.
   */
  public static AutoReactAndAuthCheckResult check( TicketVO ticket, List<Integer> idsOfActionsToApply ) {
    // Closed and deleted tickets both count as needing reactivation.
    boolean reactivationRequired = Status.isClosedOrDeletedStatus( ticket.getStatusID() );
    boolean authorizationRequired = requiresAutoAuthorization( ticket, idsOfActionsToApply );
    return new AutoReactAndAuthCheckResult( reactivationRequired, authorizationRequired );
  }

  /**
   * Returns true only if, before any ID 5, the list holds an action that the ticket could not take
   * as an inquiry.
   */
  private static boolean requiresAutoAuthorization( TicketVO ticket,
                                                    List<Integer> idsOfActionsToApply ) {
    if( ticket.isDispatched()  ) {
      // ticket authorization makes sense only for ticket that belong to an inquiry
      return false;
    }
    // based on an artificial inquiry we can find out
    // whether a ticket always requires authorization or not
    TicketVO dummyInquiry = createDummyInquiryBasedOn( ticket );
    List<ActionVO> allActions = ActionManager.getInstance().getAll( false );
    List<Integer> idsOfActionsPossibleForInquiry = getPossibleActionsForTicket( dummyInquiry,
                                                                                allActions );
    // The loop stops at the first decisive ID, so order matters. With x not possible for an
    // inquiry, [x, 5] gives true but [5, x] gives false. An empty list gives false.
    for( int actionID : idsOfActionsToApply ) {
      if( Actions.AKTION_AUTORISIEREN == actionID ) {
        // ticket authorization is relevant only if there is no "Authorize" action (ID 5)
        return false;
      }
      if( !idsOfActionsPossibleForInquiry.contains( actionID ) ) {
        // there is at least one action that cannot be applied to an inquiry,
        // so ticket authorization is required
        return true;
      }
    }
    return false;
  }

  /**
   * Copies every included attribute and field, then overrides only the status and the dispatching
   * step. The source ticket is not changed.
   */
  private static TicketVO createDummyInquiryBasedOn( TicketVO ticket ) {
    MutableTicketAttributes attributes = new MutableTicketAttributes();
    ticket.getIncludedAttributes().stream().forEach( att -> {
      attributes.put( att, ticket.getAttribute( att ) );
    } );
    attributes.put( Tickets.ATTRIBUTE_STATUS_ID, 0 ); // inquiry
    attributes.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID,
                    null ); // ticket does not yet belong to any group
    MutableTicketData ticketData = new MutableTicketData();
    ticket.getIncludedFields().stream().forEach( field -> {
      ticketData.put( field, ticket.getValue( field ) );
    } );
    return TicketVOSingle.create( Integer.MAX_VALUE, attributes, ticketData );
  }

  private static List<Integer> getPossibleActionsForTicket( TicketVO ticket,
                                                            List<ActionVO> allActions ) {
    TicketActionChecker actionChecker = TicketManager.getTicketActionChecker();
    List<Integer> possibleActions = new ArrayList<>();
    TicketPermissionContext ticketPermissionInfo = TicketPermissionContext.artificialFullAccess( ticket.isInquiry() );
    for( ActionVO action : allActions ) {
      // A null result from checkAction counts as the action being possible.
      if( actionChecker.checkAction( action, ticket, ticketPermissionInfo ) == null ) {
        possibleActions.add( action.getId() );
      }
    }
    return possibleActions;
  }

  /**
   * Result of check.
   */
  public static class AutoReactAndAuthCheckResult {

    /**
     * Indicates whether a ticket should be reactivated or not.
     */
    private boolean reactivationRequired;

    /**
     * Indicates whether a ticket should be authorized or not.
     */
    private boolean authorizationRequired;

    public AutoReactAndAuthCheckResult( boolean reactivationRequired,
                                        boolean authorizationRequired ) {
      super();
      this.reactivationRequired = reactivationRequired;
      this.authorizationRequired = authorizationRequired;
    }

    public boolean isReactivationRequired() {
      return reactivationRequired;
    }

    public boolean isAuthorizationRequired() {
      return authorizationRequired;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
      result = prime * result + ( authorizationRequired ? 1231 : 1237 );
      result = prime * result + ( reactivationRequired ? 1231 : 1237 );
      return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      AutoReactAndAuthCheckResult other = (AutoReactAndAuthCheckResult)obj;
      if( authorizationRequired != other.authorizationRequired )
        return false;
      if( reactivationRequired != other.reactivationRequired )
        return false;
      return true;
    }

  }
}
