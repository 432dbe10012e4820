/*
 * Decides, each time the ticket selection changes, which quick tickets, workflows, ITIL slave
 * functions and actions the handler should disable or veto for the session user. ticketChanged
 * first folds the whole selection into one write-access flag and a count of master tickets. It
 * then applies selection-size and status rules directly to the handler, and finally asks
 * isAccessible about every action the handler holds, vetoing each one that is refused. The handler
 * is set through setTicketDataChangeHandler, which must run before the first selection event
 * because ticketChanged uses it without a null check.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ItilData;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * orderdata processing rules, filters single actions for their presence in the context menu
 *
 */
public class OrderOverviewProcessingRules implements DefaultTicketSelectionChangeListener
{
    
    /**
     * the user who is processing the tickets
     */
    private final UserModelWithPermission sessionUser;
    /**
     * the data handler
     */
    private OrderProcessingOptions handler;
    
    /**
     * create an instance for a given user (including permissions) 
     * @param sessionOwner user who is processing the tickets
     */
    protected OrderOverviewProcessingRules( UserModelWithPermission sessionOwner )
    {
        sessionUser = sessionOwner;
    }
    
    /**
     * Called when the ticket selection changes; disables all functions and actions
     * which are not allowed for the new selection.
     */
    @Override
    public void ticketChanged( TicketSelectionChangeEvent evt )
    {
        TicketViewModel[] newSelection = evt.getTickets();
        // The handler must already be set here; a null handler makes this line throw before any
        // rule is applied.
        ResourceMembershipInformations membershipHandler = handler.getMembershipInformations();
        
        // first react on permissions
        int masterCount = 0;
        // The flag starts true and can only be cleared, so one failing ticket removes write access
        // for the whole selection; on an empty selection it stays true.
        boolean ticketWriteAccess = true;
        // The 0x100000 bit of the user's permissions skips only the per-resource membership check
        // below, not the in-access check that follows it.
        boolean generalAccess = (sessionUser.getPermissions() & 0x100000) != 0;
        for( TicketViewModel element : newSelection )
        {
            // do checks for access
            // general permission override
            if( !generalAccess )
            {
                // Without that bit, the membership access type for this ticket's resource and this
                // user must be exactly 2; any other value clears write access.
                if( membershipHandler.getAccessTypeForMembership( element.getResource().getResourceId(), sessionUser.getUsrId()) != 2 )
                {
                    ticketWriteAccess = false;
                }
            }
            // A ticket the handler reports as in access clears write access even when the
            // permission bit is set.
            if( handler.isTicketInAccess(element.getTicketId()) )
            {
                ticketWriteAccess = false;
            }
            
            ItilData itilDat = element.getItilData();
            if( itilDat.getItilType().isMasterType() )
            {
                ++masterCount;
            }
            // The null check comes first so that intValue is never called on a missing count; only
            // positive counts are passed to the handler.
            if( itilDat.getLinkCount() != null && itilDat.getLinkCount().intValue()>0 )
            {
                handler.addToItilLinks( itilDat.getLinkCount() );
            }
        }
        
        // Quick tickets and workflows stay enabled only for exactly one ticket with write access;
        // for example, two writable tickets selected disables both.
        if( (newSelection.length != 1) || !(ticketWriteAccess) )
        {
            // not exactly one writable ticket selected
            handler.disableQuicktickets();
            handler.disableWorkflows();
        }
        else
        {
            // For that single ticket, a status id outside 100 to 299 disables both; otherwise a
            // non-zero workflow id disables only workflows and leaves quick tickets enabled.
            TicketViewModel ticket = newSelection[0];
            // ticket closed or not active for sure
            if( ticket.getStatus().getStatusId() >= 300 ||
                ticket.getStatus().getStatusId() < 100 )
            {
                // don't bother any further
                handler.disableQuicktickets();
                handler.disableWorkflows();
            }
            else if( ticket.getData().getWorkFlowId() != null && ticket.getData().getWorkFlowId().intValue() != 0 )
            {
                // a workflow is already assigned
                handler.disableWorkflows();
            }
        }
        // Handle ITIL
        if( newSelection.length == 0 || !(ticketWriteAccess) || masterCount>0 )
        {
            // Disabled on an empty selection, on missing write access, or as soon as one selected
            // ticket has a master ITIL type.
            handler.disableItilSlaveFunctions();
        }
        
        // react on current ticket selection for action enabling/disabling
        int hdActionsCount = handler.getActionCount();
        // Every index from getActionCount()-1 down to 0 is checked once, and each refused action
        // is passed to veto.
        for( int i=hdActionsCount-1; i>=0; --i )
        {
            ActionModel hdAct = handler.getActionAt(i);
            if( !isAccessible(hdAct, newSelection, ticketWriteAccess) )
            {
                handler.veto(hdAct);
            }
        }
    }
    
    /**
     * check if an action is accessible
     * @param hdAction action
     * @param selectedTickets tickets
     * @param writeAccessToAllTickets true if write access to all tickets
     * @return true if is accessible
     */
    private boolean isAccessible( ActionModel hdAction, TicketViewModel[] selectedTickets, boolean writeAccessToAllTickets )
    {
        // Log lines are written only when the system property equals "yes" and the action id is 7;
        // an exception from reading the property is swallowed and leaves logging off.
        boolean paranoidDebug = false;

        boolean debugFlag = false;
        try
        {
            debugFlag = "yes".equals( System.getProperty("debug.debugdeletebuttonstate") );
        }
        catch( Exception ex )
        {}
        if( debugFlag )
        {
            if( hdAction.getActionId() == 7 )
            {
                paranoidDebug = true;
            }
        }
        
        // Access-restricted actions need the 0x10000 permission bit, which is a different bit from
        // the 0x100000 bit checked in ticketChanged.
        if( hdAction.isAccessRestricted() && (sessionUser.getPermissions() & 0x10000) == 0 )
        {
            if( paranoidDebug )
            {
                appendToDeleteLog( "OOPR: NO PERMISSIONS" );
            }
            return false;
        }
        
        // This is the combined flag from ticketChanged, so one ticket without write access refuses
        // every action.
        if( !writeAccessToAllTickets )
        {
            // no no we cannot
            if( paranoidDebug )
            {
                appendToDeleteLog( "OOPR: NO WRITE ACCESS" );
            }
            return false;
        }
        
        // Action id -2 is tested first, whatever its resulting status; otherwise the first
        // matching range wins: exactly 400, then 300 and above, then 100 to 299. For example, a
        // resulting status of 350 takes the second range. Each branch refuses an empty selection,
        // and a resulting status below 100 skips all status checks.
        int resultingStatus = hdAction.getResultingStatus().getStatusId();
        int actionId = hdAction.getActionId();
        
        // reverse if closed or locked
        if( actionId == -2 ) // "reactivate"
        {
            if( selectedTickets.length == 0 )
            {
                if( paranoidDebug )
                {
                    appendToDeleteLog( "OOPR: NO TICKETS" );
                }
                return false;
            }
            for( TicketViewModel selectedTicket : selectedTickets )
            {
                // Every ticket must have status 300 or above and lie outside 360 to 364; statuses
                // 300 and 362 together are refused because of 362.
                int ticketStatus = selectedTicket.getStatus().getStatusId();
                // must be finished and not locked
                if( ticketStatus < 300 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: NO REACTIVATION OF OPEN" );
                    }
                    return false;
                }
                if( ticketStatus >= 360 &&
                    ticketStatus < 365 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: NO REACTIVATION OF LOCKED" );
                    }
                    return false;
                }
            }
        }
        // checks for action target state
        else if( resultingStatus == 400 )
        {
            // tickets must be deletable in their resource and not deleted already
            if( selectedTickets.length == 0 )
            {
                if( paranoidDebug )
                { 
                    appendToDeleteLog( "OOPR: NO TICKETS 2" );
                }
                return false;
            }
            for( TicketViewModel selectedTicket : selectedTickets )
            {
                // Each ticket's resource rights must have bit 1 set, and its status must be
                // neither 400 nor negative.
                if( (selectedTicket.getResource().getRights() & 1) == 0 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: NOT DELETABLE IN RESOURCE" );
                    }
                    return false;
                }
                if( selectedTicket.getStatus().getStatusId() == 400 ||
                    selectedTicket.getStatus().getStatusId() < 0 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: IS FINISHED" );
                    }
                    return false;
                }
            }
        }
        else if( resultingStatus >= 300 )
        {
            // only alive tickets finishable or lockable
            if( selectedTickets.length == 0 )
            {
                if( paranoidDebug )
                { 
                    appendToDeleteLog( "OOPR: NO TICKETS 3" );
                }
                return false;
            }
            for( TicketViewModel selectedTicket : selectedTickets )
            {
                // Every ticket's status must lie in 100 to 299.
                if( selectedTicket.getStatus().getStatusId()>=300 ||
                    selectedTicket.getStatus().getStatusId()<100 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: FINISHED ALREADY" );
                    }
                    return false;
                }
            }
        }
        else if( resultingStatus >= 100 &&
            resultingStatus < 300 )
        {
            if( selectedTickets.length == 0 )
            {
                if( paranoidDebug )
                { 
                    appendToDeleteLog( "OOPR: NO TICKETS 4" );
                }
                return false;
            }
            for( TicketViewModel selectedTicket : selectedTickets )
            {
                // Only a status of 300 or above refuses here, so statuses below 100 pass, unlike
                // the previous range.
                if( selectedTicket.getStatus().getStatusId()>=300 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: FINISHED ALREADY 2" );
                    }
                    return false;
                }
            }
        }
        
        // These id checks run only after the status checks have passed, so a bundle or unbundle
        // action must satisfy both.
        if( actionId == -1 ) // bundle
        {
            // >= 2
            if( selectedTickets.length < 2 )
            {
                if( paranoidDebug )
                { 
                    appendToDeleteLog( "OOPR: BUNDLING >= 2" );
                }
                return false;
            }
            // no closed involved
            for( TicketViewModel selectedTicket : selectedTickets )
            {
                // Bundling needs at least two tickets, none of them with status 300 or above.
                if( selectedTicket.getStatus().getStatusId() >= 300 )
                {
                    if( paranoidDebug )
                    { 
                        appendToDeleteLog( "OOPR: NO BUNDLING OF CLOSED" );
                    }
                    return false;
                }
            }
        }
        else if( actionId == -13 ) // unbundle
        {
            // == 1 only 
            if( selectedTickets.length != 1 )
            {
                if( paranoidDebug )
                {
                    appendToDeleteLog( "OOPR: NO MULTIUNBUNDLING" );
                }
                return false;
            }
            
            // Unbundling needs exactly one ticket that reports sub-orders and has a status below
            // 300.
            if( !selectedTickets[0].getData().getSubOrders() || 
                selectedTickets[0].getStatus().getStatusId()>=300 )
            {
                // no subtickets or closed
                if( paranoidDebug )
                { 
                    appendToDeleteLog( "OOPR: SUB ORDER NEEDED" );
                }
                return false;
            }
        }
        
        
        // No rule refused the action; an action with any other id and a resulting status below 100
        // is accepted once permission and write access pass.
        return true;
    }

    /**
     * Appends the line to deletelog.txt in the working directory. A failure to open it is ignored,
     * so logging never affects the decision.
     */
    private static void appendToDeleteLog( String line )
    {
        // Append mode makes each call add one line, and try-with-resources closes the stream after
        // every write.
        try( PrintStream log = new PrintStream( new FileOutputStream("deletelog.txt", true) ) )
        {
            log.println( line );
        }
        catch( FileNotFoundException ex )
        {}
    }

    @Override
    public void setTicketDataChangeHandler( OrderProcessingOptions handler )
    {
        // ticketChanged reads this field on every event, so replacing it sends the disable and
        // veto calls that follow to the new handler.
        this.handler = handler;     
    }

	@Override
	public void ticketConfigComplete(TicketSelectionChangeEvent evt) {
		// not used here
		
	}
}
