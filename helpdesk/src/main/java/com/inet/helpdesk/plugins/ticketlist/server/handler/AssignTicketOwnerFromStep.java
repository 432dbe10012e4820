package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.AssignTicketOwnerFromStepRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageUpdateStart;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Versucht für ein Ticket den Besitzer zu finden bzw. zu erstellen <br>
 * ({@link ReaStepVO#FIELD_USER_DISPLAY_NAME} + {@link ReaStepVO#FIELD_EMAIL_IN})
 */
public class AssignTicketOwnerFromStep extends AbstractTicketListHandler<AssignTicketOwnerFromStepRequestData, Void> {

  @Override
  public String getMethodName() {
    return "ticketpage.assignticketownerfromstep";
  }

  /** {@inheritDoc} */
  @Override
  protected Void handleRequest(HttpServletRequest req, HttpServletResponse resp, AssignTicketOwnerFromStepRequestData reqdata, UserAccount currentuser) throws ClientMessageException, ServerDataException {

    if (reqdata == null) {
      throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.invalidrequest"));
    }

    if (!SystemPermissionChecker.hasAnyPermission(currentuser, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
      throw new AccessDeniedException(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS);
    }


    int ticketId = reqdata.getTicketId();
    final TicketVO ticketVO = TicketManager.getReader().getTicket(ticketId);
    if (ticketVO == null) {
      throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticket.notfound", ticketId));
    }

    // Prüfe, ob Ticket geschlossen ist
    if (Status.isClosedStatus(ticketVO.getStatusID())) {
      int contentChangeable = TicketPageUpdateStart.CONTENT_CHANGEABLE.get();
      if (contentChangeable != 2) {
        //ticket geschlossen, Besitzer darf nicht geändert werden
        throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.closedticketownerchangefailed"));
      } else if (!TicketManager.getTicketPermissionChecker()
                               .checkCanChangeOwnerInTicket(ticketId)) { //Es gibt die Permission 'Changing the owner in a closed ticket'
        throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.closedticketownerchangefailed"));
      }
    } else { // Ticket not closed
      if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId)) {
        throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.writepermission.failed", ticketId));
      }
      if (!TicketManager.getTicketPermissionChecker().checkCanChangeOwnerInTicket(ticketId)) {
        throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.ownerchangenotallowed"));
      }
    }

    ReaStepVO requeststep = TicketManager.getReader().getReaStep(ticketVO.getInitialReaStepID());
    if (requeststep == null) {
      throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.noaccess.tostep"));
    }

    if (ticketVO.getOwnerID() != null) {
      throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.alreadyassigned"));
    }

    String username = requeststep.getValue(ReaStepVO.FIELD_USER_DISPLAY_NAME);
    String email = requeststep.getValue(ReaStepVO.FIELD_EMAIL_IN);
    if (StringFunctions.isEmpty(username) && StringFunctions.isEmpty(email)) { //Ohne Email oder Benutzernamen geht gar nichts
      throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.missinguserdata"));
    }

    assignTicketOwner(ticketId, username, email, reqdata.getExistingUserId());
    return null;
  }

  /**
   * Assign the ticket owner. If there is a userId provided, this is given priority in all cases.
   *
   * @param ticketId the ticket id.
   * @param username the user name.
   * @param email the user emailaddress.
   * @param existingUserId the provided userId, if any.
   * @throws ClientMessageException
   * @throws ServerDataException
   */
  private void assignTicketOwner(int ticketId, String username, String email, GUID existingUserId) throws ClientMessageException, ServerDataException {

    try {

      //Sicherstellen, dass wir einen User haben, der als Besitzer eingetragen werden kann.
      final UserAccount user;
      if (existingUserId != null) {
        // if we got an existing user id we will always try to use that exact user.
        user = UserManager.getInstance().getUserAccount(existingUserId);
        if (user == null) {
          throw new SQLException(new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.userdisappeared")));
        }
      } else {
        // otherwise we try to find an existing user account by email address.
        UserAccount existingUser = UserAccountHelper.findUserByMailAddress(email);

        if ((existingUser == null) || !existingUser.isActive()) {
          //UserAccount passend zum Ticket anlegen
          MutableUserData mutableUserData = new MutableUserData();
          if (!StringFunctions.isEmpty(email)) {
            mutableUserData.put(UsersAndGroups.FIELD_EMAIL, email);
          }

          UserAccountHelper.applyDisplayNameToUserData(mutableUserData, username, email);

          existingUser = UserManager.getInstance().createUserAccount(UserAccountType.Standard, mutableUserData);
        }

        user = existingUser;
      }

      MutableTicketData mutableticket = new MutableTicketData();
      mutableticket.put(Tickets.FIELD_OWNER_GUID, user.getID());
      TicketManager.getManipulator().updateTicketData(ticketId, mutableticket);
    } catch (SQLException e) {
      if (e.getCause() instanceof ClientMessageException) {
        throw (ClientMessageException)e.getCause();
      } else {
        throw new ServerDataException(e);
      }
    }
  }
}
