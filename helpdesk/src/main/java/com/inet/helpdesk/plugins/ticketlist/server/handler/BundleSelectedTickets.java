package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.BundleSelectedTicketsRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.BundleSelectedTicketsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Bündelt ein oder mehrere Tickets<br> Prüft vorher, ob eines der Tickets gerade gesperrt ist.
 *
 */
public class BundleSelectedTickets extends AbstractTicketListHandler<BundleSelectedTicketsRequestData, BundleSelectedTicketsResponseData> {

  /**
   * Führt die Aktion "Bundle selected Tickets" aus.
   *
   * @param req   {@link HttpServletRequest}
   * @param resp  {@link HttpServletResponse}
   * @param bdata Ticket ID und Liste der betroffenen Ticket IDs. Wenn nur Permissions-Prüfungen (also noch keine
   *              Bündelung) erwünscht sind, muss hier das Flag "checkpermissionsonly" gesetzt sein.
   * @return Flag, ob Bündelung erlaubt ist, und die Fehlermeldung, falls die Bündelung nicht erlaubt ist. Beim
   * eigentlichen Bündeln null.
   */
  @Override
  protected BundleSelectedTicketsResponseData handleRequest(HttpServletRequest req,
                                                            HttpServletResponse resp,
                                                            BundleSelectedTicketsRequestData bdata,
                                                            UserAccount currentuser)
          throws ClientMessageException, ServerDataException {

    List<Integer> slaveticketids = bdata.getSlaveticketids();

    if (bdata.isCheckpermissionsonly()) {
      //Prüfe, ob Bündeln erlaubt ist: Funktion TicketAction.buendelntickets
      ActionCheckError err = TicketManager.getTicketActionChecker().checkAktionBuendeln(bdata.getMasterticketid(), slaveticketids);

      if (err == null) {
        // Prüfe, ob eines der Tickets (inklusive Master) gerade zum Schreiben gesperrt ist
        slaveticketids.add(bdata.getMasterticketid());
        ArrayList<Integer> ticketsInSession = new ArrayList();
        for (Integer i : slaveticketids) {
          TicketAccessInfo lockedticket =
                  ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class).getTicketAccessInfo(i);
          if ((lockedticket != null) && (lockedticket.getWriteSession() != null)) {
            ticketsInSession.add(i);
          }
        }
        if (!ticketsInSession.isEmpty()) {
          String tickets = ticketsInSession.toString();
          String errorMessage =
                  TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.bundleticket.ticketlock", tickets.substring(1, tickets.length() - 1), ticketsInSession.size());
          return new BundleSelectedTicketsResponseData(false, errorMessage);
        } else {
          return new BundleSelectedTicketsResponseData(true, null); // bundling is a go
        }
      } else {
        //show message
        String errorMessage = err.getErrorMessage();
        return new BundleSelectedTicketsResponseData(false, errorMessage);
      }
    } else {
      //eigentlichen BündelVorgang ausführen
      try {
        TicketManager.getManipulator().bundleTickets(bdata.getMasterticketid(), slaveticketids);
      } catch (IllegalArgumentException | IllegalStateException iae) {
        TicketListServerPlugin.LOGGER.debug(iae);
        throw new ClientMessageException(iae.getMessage());
      }
      return null; //all is well
    }
  }

  /** {@inheritDoc} */
  @Override
  public String getMethodName() {
    return "ticketlist.bundleselectedtickets";
  }
}
