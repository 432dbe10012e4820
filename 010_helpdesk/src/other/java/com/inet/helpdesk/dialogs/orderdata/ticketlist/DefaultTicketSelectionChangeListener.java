/*
 * Decides, for one ticket and the session user, which actions offered by an OrderProcessingOptions
 * handler must be vetoed. A handler must be set through setTicketDataChangeHandler before
 * handleTicket runs, because getHandler and veto dereference it without a null check. handleTicket
 * first derives flags from the ticket status, resource rights, the user's resource membership,
 * permission bits and the ticket's origin value. It then walks every action index the handler
 * reports, and each veto is passed back to that same handler. The class is abstract, and
 * handleTicket is protected so that subclasses can call it.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import java.util.List;

import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ItilData;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.shared.model.Status;

/**
 * Acceptor.
 */
public abstract class DefaultTicketSelectionChangeListener
    implements TicketSelectionChangeListener
{

    /**
     * The handler that lists the actions, answers membership queries and receives every veto; it
     * stays null until setTicketDataChangeHandler is called.
     */
    private OrderProcessingOptions logicHandler;

    /**
     * Supplies the user's dispatcher flag, permission bits, allowed action ids and user id for
     * every check.
     */
    private final UserModelWithPermission sessionUser;

    /**
     * @param user
     *            the user which triggered this dialog
     */
    protected DefaultTicketSelectionChangeListener( UserModelWithPermission user )
    {
        sessionUser = user;
    }

    public void setTicketDataChangeHandler( OrderProcessingOptions logicHandler )
    {
        this.logicHandler = logicHandler;
    }

    protected OrderProcessingOptions getHandler()
    {
        return logicHandler;
    }

    /**
     * Vetoes go straight to the handler, so the handler decides what a vetoed action looks like.
     */
    protected void veto( ActionModel action )
    {
        logicHandler.veto( action );
    }

    /**
     * Locks status ids 360 to 364 for everyone and 365 to 369 for non-dispatchers. For example,
     * 362 is locked, 366 is locked unless the user is a dispatcher, and 370 is not locked.
     */
    private boolean isReactivationLocked( Status status )
    {
        if( status.getStatusId() >= 360
            && status.getStatusId() <= 364 )
        {
            return true;
        }
        else if( status.getStatusId() >= 365
            && status.getStatusId() <= 369 )
        {
            if( !sessionUser.isDispatcher() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine the actions that can not be invoked on the specified ticket and veto them.
     *
     * @param ticket
     *            ticket that is to be processed
     */
    protected void handleTicket( TicketViewModel ticket )
    {
        ResourceMembershipInformations membershipHandler = getHandler().getMembershipInformations();
        Status status = ticket.getStatus();
        Resource resource = ticket.getResource();
        // Example: a status of 150 is editable, while 300 or -100 is not.
        boolean editableState = status.getStatusId() >= 100
            && status.getStatusId() < 300;
        // Only an access type of exactly 2 from the membership lookup counts as membership write
        // access.
        boolean membershipWithWriteAccess = membershipHandler.getAccessTypeForMembership( resource.getResourceId(), sessionUser.getUsrId() ) == 2;
        // true if the global write permission is given
        boolean fullWriteAccess = ( sessionUser.getPermissions() & 0x100000 ) != 0;
        boolean writeAccess = membershipWithWriteAccess
            || fullWriteAccess;
        boolean liveSupport = "LiveSupport".equals( ticket.getOriginalValue( "EmailEingang" ) );
        // A ticket already in a deleted status stays deletable only while its status is between
        // 100 and 299. It also needs bit 1 of the resource rights, write access, a status other
        // than -217, and no live-support origin.
        boolean deletable = ( !Status.isDeletedStatus( status.getStatusId() ) || editableState ) // only open deleted
                                                                                                 // order are
                                                                                                 // deletable
            && ( ( resource.getRights() & 1 ) > 0 )
            && writeAccess
            && status.getStatusId() != -217
            && !liveSupport;
        // Changing the owner needs an editable status, bit 2 of the resource rights and write
        // access.
        boolean ownerChangeable =
                editableState
                    && ( ( resource.getRights() & 2 ) > 0 )
                    && writeAccess;

        // disable actions related to live support
        if( liveSupport )
        {
            // For tickets whose EmailEingang value is "LiveSupport", quicktickets and workflows
            // are disabled as a whole, separately from the per-action vetoes below.
            getHandler().disableQuicktickets();
            getHandler().disableWorkflows();
        }

        int hdActionsCount = getHandler().getActionCount();

        for( int i = hdActionsCount - 1; i >= 0; --i )
        {
            ActionModel hdAct = getHandler().getActionAt( i );

            // When the ticket has a process set, only actions whose id appears in the process's
            // allowed list survive. With no process, this check is skipped.
            Object currentProcessObj = ticket.getCurrentValue( "process.processfield" );
            if( currentProcessObj != null )
            {
                // disable all actions not assigned to current process
                List<ActionVO> assignedActions = ticket.getProcessAllowedActions();
                if( assignedActions.stream().map( a -> a.getId() ).noneMatch( id -> id.intValue() == hdAct.getActionId() ) )
                {
                    veto( hdAct );
                    continue;
                }
            }

            // An action the user is not allowed to run at all is vetoed before any status rule is
            // checked.
            if( !sessionUser.getActions().contains( hdAct.getActionId() ) )
            {
                veto( hdAct );
                continue;
            }

            if( ( hdAct.getResultingStatus().getStatusId() == 100 ) && liveSupport )
            {
                veto( hdAct ); //disable all action that open a orders in live support orders
                continue;
            }

            // these actions are not restricted by the ticket state
            if( ( 4 != hdAct.getActionId() )
                && ( -12 != hdAct.getActionId() )
                && ( -14 != hdAct.getActionId() )
                && ( -9 != hdAct.getActionId() )
                && ( -11 != hdAct.getActionId() )
                && ( 6 != hdAct.getActionId() ) )
            {
                // From here, the first matching branch decides the action, so the id-specific
                // branches for -13, -8, -10 and -2 take precedence over the generic
                // resulting-status rules further down.
                int resultingStatus = hdAct.getResultingStatus().getStatusId();
                // Once the ticket's status is 300 or higher, any action leading to a status of 300
                // or higher is vetoed, unless that resulting status is a deleted status. For
                // example, a ticket at 300 and an action to 310 are vetoed.
                if( ( status.getStatusId() >= 300 ) && ( resultingStatus >= 300 ) && !Status.isDeletedStatus( resultingStatus ) )
                {
                    veto( hdAct );
                }
                else if( ( -13 == hdAct.getActionId() ) )
                {
                    // A null sub-order flag is treated like false, so the action is vetoed.
                    if( !editableState
                        || ticket.getData().getSubOrders() == null
                        || !ticket.getData().getSubOrders() )
                    {
                        veto( hdAct );
                    }
                }
                else if( ( -8 == hdAct.getActionId() ) )
                {
                    if( !editableState
                        || !writeAccess )
                    {
                        veto( hdAct );
                    }
                }
                else if( ( -10 == hdAct.getActionId() ) )
                {
                    if( !ownerChangeable || !writeAccess )
                    {
                        veto( hdAct );
                    }
                }
                else if( ( -2 == hdAct.getActionId() ) )
                {
                    // This action is only offered on non-editable tickets, and then only with
                    // write access and a status that isReactivationLocked does not lock.
                    if( editableState
                        || !writeAccess
                        || isReactivationLocked( status ) )
                    {
                        veto( hdAct );
                    }
                }
                else if( ( resultingStatus >= 300 && !writeAccess )
                    || liveSupport )
                {
                    // This branch catches every live-support ticket that reaches it, whatever the
                    // action's resulting status.
                    veto( hdAct );
                }
                else if( ( resultingStatus >= 100 && resultingStatus < 300 ) || resultingStatus == -100 )
                {

                    // Actions leading to a status from 100 to 299, or to -100, need both an
                    // editable status and write access. Actions -15, 10 and -25 then face extra
                    // checks.
                    if( editableState && writeAccess )
                    {
                        if( ( -15 == hdAct.getActionId() ) )
                        {
                            ItilData itil = ticket.getItilData();
                            // A protected ITIL type needs permission bit 0x1000. Otherwise, an
                            // item with at least one link needs bit 0x4000. Missing either bit
                            // vetoes the action.
                            boolean protection = itil.getItilType().isProtectedType()
                                && ( sessionUser.getPermissions() & 0x1000 ) == 0;

                            if( !protection
                                && itil.getLinkCount().intValue() > 0
                                && ( sessionUser.getPermissions() & 0x4000 ) == 0 )
                            {
                                protection = true;
                            }

                            if( protection )
                            {
                                veto( hdAct );
                            }
                        }
                        else if( hdAct.getActionId() == 10 )
                        {
                            // A null access state is treated as a non-master ticket.
                            if( ticket.getTicketAccessState() == null || !ticket.getTicketAccessState().isMasterTicket() )
                            {
                                veto( hdAct );
                            }
                        }
                        else if( hdAct.getActionId() == -25 )
                        {
                            // The action is vetoed when both the reminder time and the termin time
                            // are null, even for a master ticket.
                            boolean noTime = ticket.getData().getReminderTime() == null && ticket.getData().getTerminTime() == null;
                            if( noTime || ticket.getTicketAccessState() == null || !ticket.getTicketAccessState().isMasterTicket() )
                            {
                                veto( hdAct );
                            }
                        }
                    }
                    else
                    {
                        veto( hdAct );
                    }
                }
                else if( Status.isDeletedStatus( resultingStatus ) && ( !deletable || isReactivationLocked( status ) ) )
                {
                    // A deleting action is vetoed when the ticket is not deletable or when its
                    // current status is reactivation-locked.
                    veto( hdAct );
                }
            }
        }
    }

}
