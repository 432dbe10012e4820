package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.plugins.grabaccess.shared.Constants;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessConnect;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessMessage;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginClientConnect;

import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Process requests for a grab access and send them to the owner of the ticket or handle the request on server side .
 *
 */
public class GrabAccessPacketHandler extends ProxyPacketHandler implements GrabAccessConnect, PluginClientConnect {

  public static final Logger LOGGER = LogManager.getLogger("GrabAccess");
  private static long MAX_DIFFERENCE = 5000;

  private ArrayList<GrabProcess> grabAccessProcesses = new ArrayList<GrabProcess>();
  /**
   * The ticketInfos storage use this access informations to get information from a ticket
   */
  private TicketAccessInformationsProvider ticketInfos;

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<GrabAccessConnect> getRemoteInterface() {
    return GrabAccessConnect.class;
  }

  /**
   *
   * Init GrabAccessPacketHandler
   *
   * @param ticketInfos
   */
  public void init(TicketAccessInformationsProvider ticketInfos) {
    this.ticketInfos = ticketInfos;
  }

  @Override
  public void handleMessage(GrabAccessMessage requ) throws IOException {
    LOGGER.info(requ.getMessageType() + "  ticket: " + requ.getTicketId() + "  requester: " + requ.getSenderName());
    if (!"LeaveTicket".equals(requ.getMessageType())) {
      synchronized (grabAccessProcesses) {
        for (GrabProcess process : grabAccessProcesses) {
          if (process.acceptMessage(requ)) {
            return;
          }
        }
      }
      return;
    }

    /*
     * not handling an answer. start a new process.
     */
    long time = System.currentTimeMillis();
    if (requ.getTime() > time || requ.getTime() + MAX_DIFFERENCE < time) {
      LOGGER.warn("Time difference between client and server " + (time - requ.getTime()) + "ms");
      requ.setTime(time);
    }

    TicketAccessInformations accessInformations = ticketInfos.getTicketAccessInformations(requ.getTicketId());
    if (accessInformations == null) {
      // Ticket not exists or not visible
      throw new IOException("Could not get Access-Informations for Ticket." + requ.getTicketId());
    }
    synchronized (grabAccessProcesses) {
      grabAccessProcesses.add(new GrabProcess(requ, accessInformations));
    }
  }

  /**
   * Search and create a block or a release Message
   *
   * {@inheritDoc}
   */
  @Override
  public String[] getMessageForSession(int sessionid) {
    String[] result = null;
    if (grabAccessProcesses.size() > 0) {
      synchronized (grabAccessProcesses) {
        // search for message
        for (int x = grabAccessProcesses.size() - 1; x >= 0; x--) {
          GrabProcess process = grabAccessProcesses.get(x);
          if (process.isMessageTarget(sessionid)) {
            result = new String[]{Constants.GRABACCESS_MESSAGE, RPCUtils.toJson(process.getMessage(sessionid))};
            break;
          }
          if (process.done()) {
            grabAccessProcesses.remove(process);
          }
        }
      }
    }
    return result;
  }
}
