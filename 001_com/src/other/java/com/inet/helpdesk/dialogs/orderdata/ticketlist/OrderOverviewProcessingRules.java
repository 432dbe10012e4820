package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ItilData;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.shared.model.Status;

/**
 * Usage explained at DefaultTicketSelectionChangeListener
 *
 */
public class OrderOverviewProcessingRules extends DefaultTicketSelectionChangeListener {
    private final UserModelWithPermission sessionUser;

    /**
     * Constructs the actions after a selection change for the Order overview.
     * 
     * The constructor is protected to avoid instantiation outside of the base
     * package.
     */
    protected OrderOverviewProcessingRules( UserModelWithPermission sessionOwner ) {
        super( sessionOwner );
        this.sessionUser = sessionOwner;
    }

    /**
     * Implementation of phase a
     */
    @Override
    public void ticketChanged( final TicketSelectionChangeEvent evt ) {
        // ticketWriteAccess starts true and is only ever cleared, so it stays true only if every
        // selected ticket passes both checks below. An empty selection leaves it true.
        TicketViewModel[] newSelection = evt.getTickets();
        ResourceMembershipInformations membershipHandler = getHandler().getMembershipInformations();
        int masterCount = 0;
        boolean ticketWriteAccess = true;
        // If the session user's permission bits include 0x100000, the per-resource membership
        // check is skipped. The in-access check still applies.
        boolean generalAccess = ( sessionUser.getPermissions() & 0x100000 ) != 0;

        for( TicketViewModel element : newSelection ) {
            // access type 2 means read/write access to the resource
            if( ( !generalAccess ) && membershipHandler.getAccessTypeForMembership( element.getResource().getResourceId(), sessionUser.getUsrId() ) != 2 ) {
                ticketWriteAccess = false;
            }

            // A ticket the handler reports as in access removes write access even for users with
            // the general permission bit.
            if( getHandler().isTicketInAccess( element.getTicketId() ) ) {
                ticketWriteAccess = false;
            }

            ItilData itilDat = element.getItilData();

            if( itilDat.getItilType().isMasterType() ) {
                masterCount += 1;
            }

            if( itilDat.getLinkCount() != null && itilDat.getLinkCount().intValue() > 0 ) {
                getHandler().addToItilLinks( itilDat.getLinkCount() );
            }

            // handleTicket runs for every selected ticket, including those that cleared write
            // access.
            handleTicket( element );
        }

        // Write access to single selected or none ticket
        if( newSelection.length == 1 && ticketWriteAccess ) {
            TicketViewModel ticket = newSelection[0];
            // ok, single ticket selected... check status
            // ticket might have write rights and is in a state where
            // actions can take place
            if( ticket.getStatus().getStatusId() >= 300 || ticket.getStatus().getStatusId() < 100 ) { // in these states quicktickets and workflows are prohibited
                getHandler().disableQuicktickets();
                getHandler().disableWorkflows();
            } else {
                // check if ticket belongs to a workflow defining the work
                if( ( ticket.getData().getWorkFlowId() != null ) && ( ticket.getData().getWorkFlowId().intValue() != 0 ) ) {
                    getHandler().disableWorkflows();
                }
            }
        } else {
            getHandler().disableQuicktickets();
            getHandler().disableWorkflows();
        }

        // Treatment of slave functions
        if( newSelection.length == 0 || !ticketWriteAccess || masterCount > 0 ) {
            getHandler().disableItilSlaveFunctions();
        }

        for( int i = getHandler().getActionCount() - 1; i >= 0; i-- ) {
            ActionModel hdAct = getHandler().getActionAt( i );

            if( !isAccessibleForAll( hdAct, newSelection.length, ticketWriteAccess ) ) {
                veto( hdAct );
            }
        }

    }

    /**
     * Decide if the current action is reachable for all selected tickets based on the possible outcome of the action.
     * 
     * @param hdAction The action to check.
     * @param ticketCount The number of parents considered in the selection.
     * @param writeAccessToAllTickets - does the user have write access to all tickets
     * @return true if the action is accessible for all selected tickets
     */
    private boolean isAccessibleForAll( ActionModel hdAction, int ticketCount, boolean writeAccessToAllTickets ) {
        // For an empty selection, action -2, deleted-status actions and any resulting status of
        // 100 or more are refused. Example: ticketCount 0, resultingStatus 50, actionId 5 is
        // accepted when write access holds.
        int resultingStatus = hdAction.getResultingStatus().getStatusId();
        int actionId = hdAction.getActionId();

        // new is available whenever a parent is selected
        if( actionId == -2 && ticketCount == 0 ) {
            return false;
        }

        if( Status.isDeletedStatus( resultingStatus ) && ticketCount == 0 ) {
            return false;
        }

        // status changing actions need a selected ticket
        if( resultingStatus >= 300 && ticketCount == 0 ) {
            return false;
        }
        if( resultingStatus >= 100 && resultingStatus < 300 && ticketCount == 0 ) {
            return false;
        }

        // Any single selected ticket without write access vetoes every remaining action.
        if( !writeAccessToAllTickets ) {
            return false;
        }
        
        // action -1 needs at least two tickets,
        // action -13 is only allowed if exactly one ticket is selected
        if( actionId == -1 && ticketCount < 2 ) {
            return false;
        }
        if( actionId == -13 && ticketCount != 1 ) {
            return false;
        }

        return true;
    }

    @Override
    public void ticketConfigComplete( TicketSelectionChangeEvent evt ) {}
}
