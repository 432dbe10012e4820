/*
 * Applies permission rules to the actions offered for one selected ticket, as a selection change
 * listener of OrderProcessingOptions. For a ticket change it computes from the ticket's status,
 * its resource's rights and the session user's permissions and membership which actions are
 * allowed. It then vetoes the others through the handler. The handler must be set through
 * setTicketDataChangeHandler before ticketChanged is called.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ItilData;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.DefaultTicketSelectionChangeListener;
import com.inet.helpdesk.shared.model.Status;

public class TicketProcessingRules implements DefaultTicketSelectionChangeListener
{

    private final UserModelWithPermission sessionUser;
    /**
     * Source of the actions and membership data and receiver of the vetoes; a null handler makes
     * ticketChanged fail.
     */
    private OrderProcessingOptions handler;

    /**
     * Creates a new instance of TicketProcessingRules
     */
    public TicketProcessingRules( UserModelWithPermission sessionOwner )
    {
        sessionUser = sessionOwner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketChanged(TicketSelectionChangeEvent evt)
    {
        TicketViewModel[] tickets = evt.getTickets();
        if( tickets.length == 1 ){
            TicketViewModel ticket = tickets[0];
            ResourceMembershipInformations membershipHandler = handler.getMembershipInformations();
            Status status = ticket.getStatus();
            Resource resource = ticket.getResource();

            // Statuses 100 to 299 count as editable.
            final boolean editableState = status.getStatusId() >= 100 && status.getStatusId() < 300;
            // Write access comes either from membership access type 2 on the ticket's resource or
            // from permission bit 0x100000.
            final boolean membershipWithWriteAccess = membershipHandler.getAccessTypeForMembership( resource.getResourceId(), sessionUser.getUsrId() ) == 2;
            final boolean fullWriteAccess = (sessionUser.getPermissions() & 0x100000) != 0;
            final boolean writeAccess = membershipWithWriteAccess || fullWriteAccess;
            // This reduces to write access, resource right bit 1, and status other than 400 and
            // -217. Status 150 with rights 3 and write access is deletable; status 400 never is.
            final boolean deletable = ( ( status.getStatusId() != 400 && writeAccess ) || editableState )
                    && (resource.getRights() & 1) > 0 && writeAccess && status.getStatusId() != -217;

            // Owner change also needs an editable status and resource right bit 2.
            final boolean ownerChangeable = editableState && (resource.getRights() & 2) > 0 && writeAccess;

            int hdActionsCount = handler.getActionCount();
            // Walks from the last action down to the first, so if veto shortens the list, the
            // indices still to visit stay valid.
            for( int i= hdActionsCount-1; i>=0; i-- ){
                ActionModel hdAct = handler.getActionAt( i );
                // Restricted actions are vetoed for users without permission bit 0x10000, before
                // any other check.
                if (hdAct.isAccessRestricted() && (sessionUser.getPermissions() & 0x10000) == 0) {
                    handler.veto( hdAct );
                }
                else if (4 != hdAct.getActionId() && 5 != hdAct.getActionId() && -12 != hdAct.getActionId() && -14 != hdAct.getActionId() &&
                        -9 != hdAct.getActionId() && -11 != hdAct.getActionId() && 6 != hdAct.getActionId())
                {
                    if (-8 == hdAct.getActionId()) {
                        if( !editableState || !writeAccess ){
                            handler.veto( hdAct );
                        }
                    }
                    else if (-10 == hdAct.getActionId()) { //Besitzerwechsel
                        if ( !ownerChangeable || !writeAccess ) {
                            handler.veto( hdAct );
                        }
                    } else if (-2 == hdAct.getActionId()) {
                        if ( !writeAccess) {
                            handler.veto( hdAct );
                        }
                    } else if (hdAct.getResultingStatus().getStatusId() >= 300 && !writeAccess) {
                        handler.veto( hdAct );
                    } else if ((hdAct.getResultingStatus().getStatusId() >= 100 && hdAct.getResultingStatus().getStatusId() < 300) || hdAct.getResultingStatus().getStatusId() == -100) {
                        if( editableState && writeAccess ){
                            // Action -15 needs two more checks: a protected ITIL type needs
                            // permission bit 0x1000, and a ticket with ITIL links needs bit
                            // 0x4000.
                            if (-15 == hdAct.getActionId()) { //itil-data
                                ItilData itil = ticket.getItilData();
                                boolean protection = itil.getItilType().isProtectedType() && (sessionUser.getPermissions() & 0x1000) == 0;
                                if( !protection && itil.getLinkCount()>0 && (sessionUser.getPermissions() & 0x4000) == 0 ){
                                    protection = true;
                                }
                                if( protection ){
                                    handler.veto( hdAct );
                                }
                            }
                        }
                        else{
                            handler.veto( hdAct );
                        }
                    } else if (hdAct.getResultingStatus().getStatusId() == 400 && !deletable) {
                        handler.veto( hdAct );
                    }
                }
            }


        }
        else{
            // Selections of zero or several tickets are rejected with an exception.
            throw new IllegalArgumentException( "Only one ticket possible" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketConfigComplete(TicketSelectionChangeEvent evt)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTicketDataChangeHandler(OrderProcessingOptions handler)
    {
        this.handler = handler;
    }

}
