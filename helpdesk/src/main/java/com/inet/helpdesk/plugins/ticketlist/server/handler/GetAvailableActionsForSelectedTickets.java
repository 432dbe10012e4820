/*
 * Works out which ticket actions can be offered for a selection of a master ticket and its slave
 * tickets. It intersects the possible actions of every selected ticket, so an action stays only if
 * each ticket allows it. The bundle action is then handled on its own and is decided by the
 * bundling check instead of by the intersection. The response holds the unique IDs of the
 * remaining actions and returns the request's counter unchanged.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetAvailableActionsForSelectedTicketsRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetAvailableActionsForSelectedTicketsResponseData;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Determines the actions that are available for all of the selected tickets.
 *
 */
public class GetAvailableActionsForSelectedTickets
    extends AbstractTicketListHandler<GetAvailableActionsForSelectedTicketsRequestData, GetAvailableActionsForSelectedTicketsResponseData>
{

    @Override
    protected GetAvailableActionsForSelectedTicketsResponseData handleRequest( HttpServletRequest request,
                                                                               HttpServletResponse response,
                                                                               GetAvailableActionsForSelectedTicketsRequestData input,
                                                                               UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        // The master ticket goes first and seeds the set, but the final intersection does not
        // depend on order; a duplicate ID only repeats an intersection that changes nothing.
        List<Integer> allTicketIds = new ArrayList<>();
        Integer masterticketid = input.getMasterticketid();
        if (masterticketid != null)
        {
            allTicketIds.add( masterticketid );
        }
        List<Integer> slaveticketids = input.getSlaveticketids();
        if (slaveticketids != null)
        {
            allTicketIds.addAll( slaveticketids );
        }
        // Null means no ticket has been processed yet, which is different from an empty
        // intersection; seeding from an empty set instead would leave every result empty.
        Set<ActionVO> availableActions = null;
        TicketReader ticketReader = TicketManager.getReader();
        for (Integer ticketID : allTicketIds)
        {
            TicketVO ticket = ticketReader.getTicket( ticketID );
            if (availableActions == null)
            {
                availableActions = new HashSet<>();
                List<ActionVO> allPossibleActions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );
                if (allPossibleActions != null)
                {
                    availableActions.addAll( allPossibleActions );
                }
            }
            else
            {
                List<ActionVO> allPossibleActions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );
                // A later ticket narrows the set. For example, {A,B,C} from the first ticket and
                // {B,C,D} from the second leave {B,C}; a third ticket whose list is null removes
                // everything.
                availableActions.removeIf( a -> allPossibleActions == null || !allPossibleActions.contains( a ) );
            }
        }
        // Reached when neither a master nor any slave IDs were sent, so the response carries no
        // actions.
        if (availableActions == null)
        {
            availableActions = new HashSet<>();
        }
        ActionVO actionBundle = ActionManager.getInstance().get( Actions.AKTION_BUENDELN );
        availableActions.remove( actionBundle ); // the bundle action is only offered if the selected tickets can be bundled
        // Bundling needs a master and at least one slave, so a single selected ticket never gets
        // the bundle action.
        if (masterticketid != null && slaveticketids != null && !slaveticketids.isEmpty())
        {
            // A null error from the check means the tickets can be bundled with this master.
            ActionCheckError checkAktionBuendeln = TicketManager.getTicketActionChecker().checkAktionBuendeln( masterticketid, slaveticketids );
            if (checkAktionBuendeln == null)
            {
                availableActions.add( actionBundle );
            }
        }
        // Mapping to unique IDs collects into a set, so each action ID appears once.
        return new GetAvailableActionsForSelectedTicketsResponseData( availableActions.stream().map( ActionVO::getUniqueID ).collect( Collectors.toSet() ), input.getCounter() );
    }

    @Override
    public String getMethodName()
    {
        return "ticketlist.getavailableactionsforselectedtickets";
    }

}
