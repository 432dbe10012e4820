package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.sql.SQLException;
import java.util.List;

/**
 * Methods to access ticket related data
 */
public class TicketService {

	/**
	 * Both fields are assigned only in the constructor and are never null once it returns.
	 */
	private TicketDataConnector ticketDataConnector;
	private TicketDAO ticketDAO;

	/**
	 * @param ticketDataConnector
	 *            used to access data of the ticket
	 * @param ticketDAO
	 *            used to access some parts of the database directly
	 */
	public TicketService(TicketDataConnector ticketDataConnector, TicketDAO ticketDAO){
		// Rejecting null here lets every method below use both collaborators without null checks.
		if(ticketDataConnector == null){
			throw new IllegalArgumentException("ticketDataConnector must not be null");
		}
		if(ticketDAO == null){
			throw new IllegalArgumentException("ticketDAO must not be null");
		}
		this.ticketDataConnector = ticketDataConnector;
		this.ticketDAO = ticketDAO;
	}

	/**
	 * Gets the inquiry step id of the ticket.
	 * 
	 * @param ticketID
	 * @return The id of the inquiry step or -1 if there is none.
	 */
	public int getInquiryStepId(int ticketID) throws ServerDataException {
		Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketID, TicketDataConnector.TicketText.NONE);
		if (ticket != null) {
			// is the ticket hot or cold?
			Integer stateId = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
			// Status ids below 100 count as hot, so 99 is searched and 100 returns -1 without
			// loading any steps.
			boolean ticketHot = stateId.intValue() < 100;
			if (ticketHot) {
				// get inquiry step
				List<ReaStepVO> reaSteps = TicketManager.getReader().getReaStepsForTicket(ticketID, BundleStepsFilter.WITH_BUNDLE_STEPS);
				// The first step in list order with state id 0 wins; any later ones are ignored.
				for (ReaStepVO reaStep : reaSteps) {
					// state id 0 (of the step's action) marks the inquiry step
					ActionVO action = ActionManager.getInstance().get(reaStep.getActionID());
					if (action != null && action.getStatusID() == Status.ANFRAGE) {
						// we have it, get the id
						return reaStep.getID();
					}
				}
			}
		}
		// Reached for a missing ticket, a cold ticket, or a hot ticket without a step of state 0.
		return -1;
	}

	/**
	 * Gets list of ids of bundled tickets.
	 * 
	 * @param parentTicketId
	 *            Id of the parent bundle.
	 * @return the list of tickets ids
	 */
	public List<Integer> getBundledTicketIds(int parentTicketId) throws SQLException {
		return ticketDAO.getBundledTicketIds(parentTicketId);
	}

	/**
	 * Gets list of ids of bundled tickets.
	 * 
	 * @param ticketID
	 *            Id of one of the members of the bundle.
	 * @return the list of tickets ids
	 */
	public List<Integer> getBundledTicketIdsMember(int ticketID) throws SQLException {
		return ticketDAO.getBundledTicketIdsMember(ticketID);
	}

}
