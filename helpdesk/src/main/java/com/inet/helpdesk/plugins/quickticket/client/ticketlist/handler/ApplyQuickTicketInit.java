/*
 * Serves the quickticket.applyquickticketinit service call, which prepares a quickticket for
 * applying. invoke loads the quickticket by its GUID from QuickTicketManager and rejects it when
 * it is absent or when LoadQuickTicketUtil refuses folder permission. When a ticket ID is sent, it
 * also demands supporter write access and a write lock taken for the request's client ID. It then
 * reads the owner GUID stored in the quickticket's ticket data and returns the quickticket name,
 * that owner as a TicketUser, and the ticket's current owner. Every refusal is a
 * ClientMessageException with a localized message.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketInitRequest;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketInitResponse;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketUser;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Performs the initial checks and data loading required to apply a quickticket to a ticket.
 * <br>
 * If a ticket is given, it is locked for writing.
 */
public class ApplyQuickTicketInit extends ServiceMethod<ApplyQuickTicketInitRequest, ApplyQuickTicketInitResponse> {
  /**
   * The client request for the quickticket data.
   * 
   * @return method name
   */
  @Override
  public String getMethodName() {
    return "quickticket.applyquickticketinit";
  }
  
  /**
   * Returns the method type.
   * @return returns always 1
   */
  @Override
  public short getMethodType() {
    return 1;
  }
  
  /**
   * Answer a the request for quickticket data.
   * @param req         Request
   * @param resp        Response
   * @param payload the {@link ApplyQuickTicketInitRequest} which holds the ticketID
   * @return            Response containing the data
   * @throws IOException on io operation error
   */
  @Override
  public ApplyQuickTicketInitResponse invoke( HttpServletRequest req , HttpServletResponse resp , ApplyQuickTicketInitRequest payload )
  throws IOException {
    // A null ticket ID means no ticket is involved, so only the quickticket itself is checked and
    // no lock is taken.
    Integer ticketID = payload.getTicketID();
    // The client ID is only used at the accessTicketWrite call, so the write lock is requested for
    // this client.
    String clientID = payload.getClientID();

    GUID quickTicketID = payload.getQuickTicketID();
    QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( quickTicketID );

    if(quickTicket == null){
      throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.quickticket.quickticketnotfound" ) );
    }

    // Uses the same not-found message as a missing quickticket, so a caller without folder
    // permission cannot tell the two cases apart.
    if( !LoadQuickTicketUtil.checkFolderPermissionsForQuickTicket( quickTicket.getID() ) ){
      throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.quickticket.quickticketnotfound" ) );
    }

    // Stays null when no ticket ID is sent; the response then carries null as the ticket owner.
    GUID ticketOwnerID = null;
    if (ticketID != null) {
      TicketReader ticketReader = TicketManager.getReader();
      TicketVO ticket = ticketReader.getTicket(ticketID);
      if (ticket != null) {
        ticketOwnerID = ticket.getOwnerID();
        // Permission is checked only for a ticket that exists; a missing ticket falls through to
        // the lock check below.
        TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketID);
        boolean hasSupporterWriteAccess = ticketPermissionInfo.hasSupporterWriteAccessToTicket();
        if (!hasSupporterWriteAccess) {
          throw new ClientMessageException(QuickTicketServerPlugin.CLIENT_MSG.getMsg("ticketlist.writepermission.failed", String.valueOf(ticketID)));
        }
      }

      // writeLock is set only for an existing ticket, so an ID with no ticket always fails at the
      // check below; for example, ticket 42 with no match gives the lock-failed message naming
      // "42".
      boolean writeLock = false;
      TicketAccessInformationsProvider ticketAccessProvider = ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class);
      if (ticket != null) {
        // The lock is requested only after the permission check has passed, so a supporter without
        // write access never acquires a lock here.
        writeLock = ticketAccessProvider.accessTicketWrite(clientID, ticketID);
      }
      if (!writeLock){
        throw new ClientMessageException(QuickTicketServerPlugin.CLIENT_MSG.getMsg("ticketlist.lock.failed", String.valueOf(ticketID)));
      }
    }

    // owner stays null when the quickticket has no ticket data, stores no owner GUID, or the GUID
    // matches no user account.
    TicketUser owner = null;
    if (quickTicket.getTicketData() != null) {
      // The stored owner value is cast to GUID, so any other type in that field throws
      // ClassCastException.
      GUID ownerID = (GUID) quickTicket.getTicketData().get((TicketField) Tickets.FIELD_OWNER_GUID);
      if (ownerID != null) {
        UserAccount userAccount = UserManager.getInstance().getUserAccount(ownerID);
        if (userAccount != null) {
          // Only the account ID and display name are carried over; the other two TicketUser
          // arguments are empty strings.
          owner = new TicketUser(userAccount.getID(), userAccount.getDisplayName(), "", "");
        }
      }
    }

    return new ApplyQuickTicketInitResponse(quickTicket.getQuickTicketName(), owner, ticketOwnerID);
  }

}
