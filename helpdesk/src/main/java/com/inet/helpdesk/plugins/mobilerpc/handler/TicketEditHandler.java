/*
 * Returns the data a mobile client needs before editing a ticket: the ticket version, the actions
 * it may apply, whether effort is mandatory, and the session's permissions on the ticket. The
 * action list is filled only when the client sends -1 as its last ticket version. The static
 * conversion helper is shared with TicketEditActionHandler. That handler uses it to resolve ids
 * chosen from this list, so both sides must keep producing the same shifted ids.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Returns a list of available actions, permissions, version and editFields description
 *
 */
public class TicketEditHandler extends AbstractMobileRPCHandler<TicketEditRequestData, TicketEditResponseData> {

    /**
     * the JSON RPC command
     */
    public static final String COMMAND = "mobile_getticketeditinformation";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin
     */
    public TicketEditHandler(MobileRPCServerPlugin mobileRPCServerPlugin) {
        super(mobileRPCServerPlugin);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected TicketEditResponseData handleRequest(HttpServletRequest request, TicketEditRequestData input, MobileRPCLocalization localization)
            throws ClientMessageException, ServerDataException {

        int sessionId = SessionUtils.getIntSessionID(request);
        int ticketId = input.getTicketId();
        int clientLastTicketVersion = input.getLastTicketVersion();

        //all requests to the ticketDetailsServer
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);

        //if ticket does not exist anymore, cancel this request
        if (ticket == null) {
            throw new ClientMessageException(localization.getTranslation("error.ticket_does_not_exist"), true);
        }

        // Requesting edit information also logs the session into the ticket.
        ticketDataConnector.logIntoTicket(ticketId, sessionId);
        ArrayList<Action> availableAction = new ArrayList<>();

        List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticket.getId());
        // Id -19 is removed only in this handler; TicketEditActionHandler converts the checker's
        // list without this removal.
        allPossibleActionsForTicket.removeIf(a -> a.getId() == -19);

        // For any other version value the list stays empty, and the response carries null instead
        // of actions.
        if (clientLastTicketVersion == -1) {
            availableAction.addAll(convertActionVOsToActionsWithUniqueMainIDs(ticketId, allPossibleActionsForTicket));
        }

        TicketPermissionsInfo ticketPermissionsInfo = ticketDataConnector.getTicketPermissionsInfo(ticket, sessionId, ContextType.supporter);
        new ServerOptions();
        // The effort flag is read from a global server option bit, not from the ticket or the
        // action.
        boolean effortMandatory = ServerOptions.isOptionSet(8388608);

        // An empty action list is sent as null, so the client cannot tell "not requested" from
        // "none available".
        TicketEditResponseData responseData = new TicketEditResponseData(ticket.getVersion(), availableAction.size() == 0 ? null : availableAction, effortMandatory, ticketPermissionsInfo);
        return responseData;
    }

    /**
     * Converts ActionVos to Actions, making sure all main action ids are unique.
     * Actions that have a main ID that match an action that we have already added will be increased by 10000
     * @param ticketID the id of the ticket
     * @param allPossibleActionsForTicket the action vos from the ticket action checker
     * @return a list of Actions where all main IDs are unique
     */
    static List<Action> convertActionVOsToActionsWithUniqueMainIDs(int ticketID, List<ActionVO> allPossibleActionsForTicket) {
        // The ticket is read through the system reader and used only for the attribute check on id
        // -25.
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
        ArrayList<Action> newActions = new ArrayList<>();

        Set<Integer> actionIDsWeHaveAddedAlready = new HashSet<>();
        Set<String> uniqueIDsOfActionsAddedAlready = new HashSet<>();
        // Sorts the caller's list in place, by id and then unique id. For equal ids, the action
        // with the smallest unique id therefore always keeps the original id, and shifted ids are
        // assigned in a repeatable order.
        allPossibleActionsForTicket.sort((o1, o2) -> Comparator.<ActionVO> comparingInt(FieldVO::getId).thenComparing(ActionVO::getUniqueID).compare(o1, o2));
        for (ActionVO possibleAction : allPossibleActionsForTicket) {
            // Internal actions and ids -20, -1 and -13 are skipped. Id -25 is kept only when the
            // ticket has the ATTRIBUTE_TERMINVEREINBARUNG attribute.
            if (!possibleAction.isInternal() && -20 != possibleAction.getId()
                    && -1 != possibleAction.getId()
                    && -13 != possibleAction.getId()
                    && (possibleAction.getId() != -25
                    || ticket.getAttribute(Tickets.ATTRIBUTE_TERMINVEREINBARUNG) != null)){
                Action action = new Action( possibleAction.getId(), possibleAction.getDisplayValue(),
                        possibleAction.getStatusID(),
                        possibleAction.isActionForSystemStep(),
                        possibleAction.isInternal(),
                        possibleAction.isDeleted(),
                        possibleAction.getSpecial());
                int startingActionId = action.getId();
                // The first action seen with a main id keeps it unchanged.
                if (!actionIDsWeHaveAddedAlready.contains(startingActionId)) {
                    newActions.add(action);
                    actionIDsWeHaveAddedAlready.add(startingActionId);
                    uniqueIDsOfActionsAddedAlready.add(possibleAction.getUniqueID());
                }
                else if (!uniqueIDsOfActionsAddedAlready.contains(possibleAction.getUniqueID())) {
                    // Example: actions "a" and "b" both have id 5, so "a" keeps 5 and "b" gets
                    // 10005. If 10005 is already taken, "b" gets 10006.
                    startingActionId += 10000;
                    while (actionIDsWeHaveAddedAlready.contains(startingActionId)) {
                        startingActionId++;
                    }
                    action.setId(startingActionId);
                    newActions.add(action);
                    actionIDsWeHaveAddedAlready.add(startingActionId);
                    uniqueIDsOfActionsAddedAlready.add(possibleAction.getUniqueID());
                }
            }
        }
        return newActions;
    }
    
}
