package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;

/**
 *
 * This interface defines the required methods for accessing all components of the ticket manager.
 *
 */
public interface TicketManagerComponents
{

  /**
   * Named values for a dispatch flag, so call sites pass a word rather than a bare true or false.
   * Interface fields are implicitly public static final, so implementers and callers can use them
   * without qualification.
   */
  final static boolean DO_NOT_DISPATCH = false;
  final static boolean DO_DISPATCH = true;

  /**
   * This method returns the {@link TicketManipulator} for manipulating the ticket data. This includes the ability to create, edit, delete and link
   * tickets.
   *
   * @return the {@link TicketManipulator}
   */
  TicketManipulator getManipulator();

  /**
   * This method returns the {@link TicketMaintenance} for maintaining the ticket data.
   *
   * @return the {@link TicketMaintenance}
   */
  TicketMaintenance getMaintenance();

  /**
   * This method returns the {@link TicketReaderForSystem} for reading the ticket data on behalf of the system.
   *
   * @return the {@link TicketReaderForSystem}
   */
  TicketReaderForSystem getReaderForSystem();

  /**
   * This method returns the {@link TicketReader} for reading the ticket data.
   *
   * @return the {@link TicketReader}
   */
  TicketReader getReader();

  /**
   * This method returns the {@link TicketActionChecker} for checking the availability of actions on the ticket.
   *
   * @return the {@link TicketActionChecker}
   */
  TicketActionChecker getActionChecker();

  /**
   * Returns the component which handles the methods that are intended to check for permissions of a user for a specified ticket
   *
   * @return the {@link TicketPermissionChecker}
   */
  TicketPermissionChecker getTicketPermissionChecker();

  /**
   * This method returns the {@link TicketManagerVetoPower} for managing vetos of the ticket manager.
   *
   * @return the current implementation of {@link TicketManagerVetoPower}
   */
  TicketManagerVetoPower getVetoPower();

  /**
   * This method returns the {@link TicketSubOperations} for extending the functionality of the ticket manager.
   *
   * @return the {@link TicketSubOperations} extension point for the current setup.
   */
  TicketSubOperations getTicketInnerOperations();

  /**
   * This method returns the {@link GeneratedAttributeChangeEventSender} for changing generated attributes of fields.
   * @return the {@link GeneratedAttributeChangeEventSender} implementation for the current setup.
   */
  GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender();

  /**
   * This method returns the {@link TicketLinking} for managing linkage between tickets.
   *
   * @return the {@link TicketLinking} for linking tickets.
   */
  TicketLinking getTicketLinking();
}
