package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.id.GUID;
import com.inet.search.command.SearchExpression;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides methods to retrieve information for given ticket ids.
 * <p>
 * This interface provides all necessary read only methods for the Ticket Manager
 */
public interface TicketReader extends TicketReaderBase
{

  /**
   * Returns the behaviour regarding the sending of notifications to the task executers for the REA step.
   *
   * @param reaStepID
   *          the ID of the ReaStep to check
   * @return the current sending behaviour for notifications for the task executers
   */
  ReaStepEmailUsersVO getReaStepEmailUsers( int reaStepID );

  /**
   * Returns information about the sender of the email. It is very possible that no, one or several information are returned per ticket.
   *
   * @param ticketID
   *          the ID of the ticket.
   * @return a list of information, or an empty list if none exist.
   */
  List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException;

  /**
   * Returns the {@link TicketVO} for each provided valid ticket ID in the same sequence.
   * <p>
   * <b>Warning:</b> <br>
   * This method does not check if the user has rights to read the ticket.
   *
   * @param tickets
   *          the array of IDs for which the information should be drawn
   * @return the {@link TicketVO} for each valid ticket, or <code>NULL</code> if the ticket with given ID does not exist
   */
  @Override
  @Nonnull
  List<TicketVO> getTickets( Collection<Integer> tickets );

  /**
   * Retrieves all available ReaSteps for the ticket based on the provided filter.
   *
   * @param ticketID
   *          the ID of the ticket for which the ReaSteps should be retrieved
   * @param bundleStepsFilter
   *          Specifies if and in what way bundle steps must be included into the result
   * @return a list of all ReaSteps that can be drawn from the ticket and it's bundle.
   */
  @Nonnull
  List<ReaStepVO> getReaStepsForTicket( int ticketID, BundleStepsFilter bundleStepsFilter );

  /**
   * Returns an overall search expression for all the tickets this user can see. Can be null if the current user has no rights on any tickets.
   *
   * @param currentUserGUId
   *          the GUID of the currently running user
   * @param locale
   *          the locale for the context
   * @return the search expression.
   */
  @Nullable
  SearchExpression getGlobalSearchExpressionForAllVisibleTickets( GUID currentUserGUId, Locale locale );
}
