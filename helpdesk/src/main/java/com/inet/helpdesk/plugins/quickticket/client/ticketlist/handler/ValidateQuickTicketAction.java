/*
 * Checks a user's selected actions before a quickticket is applied and, for an existing ticket,
 * reports whether applying them needs a reactivation or an authorization. invoke first rejects
 * deleted actions and lists that ApplicableQuickTicketVO finds wrongly ordered. It then runs
 * AutoReactAndAuthChecker on the ticket and refuses an action 5 entry when the ticket is
 * dispatched or the checker already requires authorization.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.AutoReactAndAuthChecker;
import com.inet.helpdesk.plugins.quickticket.client.shared.QuickTicketHandlerUtils;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ValidateQuickTicketActionRequest;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ValidateQuickTicketActionResponse;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

public class ValidateQuickTicketAction extends ServiceMethod<ValidateQuickTicketActionRequest, ValidateQuickTicketActionResponse> {
  @Override
  public String getMethodName() {
    return "quickticket.validatequickticketaction";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public ValidateQuickTicketActionResponse invoke(HttpServletRequest req, HttpServletResponse resp, ValidateQuickTicketActionRequest payload) throws IOException {
    Integer ticketID = payload.getTicketID();
    List<Integer> actionIds = payload.getActionIds();
    // With a null action list both action checks are skipped, but the ticket checks below still
    // run and receive null.
    if(actionIds != null) {
      // if user removed/deleted an action from the selectedActions, this should notify the user.
      actionIds.forEach(actionId -> {
        ActionVO action = ActionManager.getInstance().get(actionId);
        // The exception leaves the forEach lambda unchecked and stops the loop, so the message
        // names only the first deleted action in list order.
        if (action.isDeleted()) {
          throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.quickticket.apply.validate.deletedaction" , action.getDisplayValue() ) );
        }
      });

      // check if actions are wrongly ordered
      ApplicableQuickTicketVO.throwIfContainsActionIDsInIncorrectOrder(actionIds);
    }

    if (ticketID != null) {
      TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
      if (ticket != null) {
        // Receives the possibly null action list; its two flags become the response when no error
        // is raised.
        AutoReactAndAuthChecker.AutoReactAndAuthCheckResult check = AutoReactAndAuthChecker.check(ticket, actionIds);

        // action 5 requires an authorization
        int index = actionIds == null? -1 : actionIds.indexOf(Integer.valueOf(5));
        // index is the position of the first 5 in the list, or -1 when it is absent or the list is
        // null; for [2, 5, 7] it is 1, and that position goes into the error message.
        if(index >= 0 && (ticket.isDispatched() || check.isAuthorizationRequired())) {
          // if the ticket is already dispatched or an authorization is required anyway, multiple authorizations would occur which is not allowed
          ActionVO action = ActionManager.getInstance().get(Actions.AKTION_AUTORISIEREN);
          // The message uses the display name of the Actions.AKTION_AUTORISIEREN action together
          // with the entry's index.
          String errorMsg = QuickTicketHandlerUtils.generateErrorMsgForAction(action.getDisplayValue(), index,
                  QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.quickticket.apply.validate.multipleauth" ));
          throw new ClientMessageException(errorMsg);
        }

        return new ValidateQuickTicketActionResponse(check.isReactivationRequired(), check.isAuthorizationRequired());
      }
    }

    // Reached when no ticket ID is sent or the ID resolves to no ticket, so neither flag is set.
    return new ValidateQuickTicketActionResponse(false, false);
  }
}
