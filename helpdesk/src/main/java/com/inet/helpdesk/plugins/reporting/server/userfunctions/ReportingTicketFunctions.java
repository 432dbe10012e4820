package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Funktionen zu Tickets, die für Reports bereitgestellt werden.
 */
public class ReportingTicketFunctions implements UserDefinedFunction {


  /**
   * Gibt die ID aller Bearbeitungsschritte des Tickets mit der übergebenen ID als Array zurück.
   * @param ticketID Die ID des Tickets, von dem die ID's der Bearbeitungsschritte abgefragt werden sollen.
   * @return Die ID's der Bearbeitungsschritte
   */
  public static Integer[] getReaStepIDs(Integer ticketID) throws ServerDataException {
    // Reads through the system reader rather than TicketManager.getReader(). The IDs keep the
    // order in which getReaStepsForTicket returns the steps.
    return TicketManager.getReaderForSystem().getReaStepsForTicket(ticketID).stream()
            .map(r -> r.getID())
            .toArray(Integer[]::new);
  }

}
