package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.plugins.grabaccess.shared.GrabAccessMessage;

/**
 * Describe the current state of a request.
 *
 *
 */
public class GrabProcess {

  public final int WAITING_TIME = 57500;

  /**
   * The grab access state
   */
  private static final int NEW = 0;
  private static final int ACCESS_REQUESTED = 1;
  private static final int REQUEST_REJECTED = 2;
  private static final int REQUESTER_LEFT_TICKET = 3;
  private static final int TIME_EXPIRED = 4;
  private static final int DONE = 5;
  private static final int REQUEST_NOT_SUPPORTED = 6;

  private final GrabAccessMessage initialRequest;
  private final TicketAccessInformations accessInfos;
  private final int initialTicketOwnerSession;
  private int processCondition;

  /**
   * The main {@link GrabProcess} to handle one request and the answer.
   *
   * @param initialRequest
   * @param accessInfos
   */
  public GrabProcess(GrabAccessMessage initialRequest, TicketAccessInformations accessInfos) {
    this.initialRequest = initialRequest;
    this.accessInfos = accessInfos;
    this.initialTicketOwnerSession = accessInfos.getTicketOwnerSessionId();
    processCondition = NEW;
  }

  /**
   * Validate if the message is a target
   *
   * @param sessionid
   * @return message is target
   */
  protected boolean isMessageTarget(int sessionid) {
    validateState();
    switch (processCondition) {
      case NEW:
      case TIME_EXPIRED:
      case REQUESTER_LEFT_TICKET:
        return initialTicketOwnerSession == sessionid;
      case REQUEST_REJECTED:
      case REQUEST_NOT_SUPPORTED:
        return initialRequest.getSessionId() == sessionid;
      default:
        return false;
    }
  }

  /**
   * Create the {@link GrabAccessMessage} depending on the actual state.
   *
   * @param sessionid
   * @return the Message for grab a access.
   */
  protected GrabAccessMessage getMessage(int sessionid) {
    if (!isMessageTarget(sessionid)) {
      throw new IllegalArgumentException("called for the wrong session");
    }

    String msgType = null;
    String name = "";

    switch (processCondition) {
      case NEW:
        // initial call
        msgType = "LeaveTicket";
        name = initialRequest.getSenderName();
        processCondition = ACCESS_REQUESTED;
        break;
      case REQUEST_NOT_SUPPORTED:
        msgType = "LeaveTicketNoMail";
        name = accessInfos.getTicketOwnerName();
        processCondition = DONE;
        break;
      case REQUEST_REJECTED:
        // You are not allowed to handle this ticket!
        msgType = "LeaveTicketNo";
        name = accessInfos.getTicketOwnerName();
        processCondition = DONE;
        break;
      case REQUESTER_LEFT_TICKET:
        // Requester has left ticket again, clear the Datas
        msgType = "CancelLeave";
        processCondition = DONE;
        break;
      case TIME_EXPIRED:
        msgType = "LeaveTicketExecution";
        processCondition = DONE;
        break;
      default:
        break;
    }

    GrabAccessMessage message = new GrabAccessMessage();
    message.setSessionId(sessionid);
    message.setMessageType(msgType);
    message.setSenderName(name);
    message.setTicketId(initialRequest.getTicketId());
    return message;
  }

  /**
   * Validate the answer message and set the new state of the process.
   *
   * @param requ
   * @return true if accepted
   */
  protected boolean acceptMessage(GrabAccessMessage requ) {
    if (requ.getTicketId() == initialRequest.getTicketId() && requ.getSessionId() == initialTicketOwnerSession) {

      if ("LeaveTicketNo".equals(requ.getMessageType())) {
        processCondition = REQUEST_REJECTED;
      } else if ("LeaveTicketNoMail".equals(requ.getMessageType())) {
        processCondition = REQUEST_NOT_SUPPORTED;
      } else if ("CancelLeave".equals(requ.getMessageType())) {
        processCondition = REQUESTER_LEFT_TICKET;
      }
      return true;
    }
    return false;
  }

  /**
   * Return if this process is done.
   *
   * @return true if done
   */
  protected boolean done() {
    return processCondition == DONE;
  }

  /**
   * Validate the state of the process. So if the owner has changed or the requester has left the ticket, the inquiry is no longer relevant.
   *
   */
  private void validateState() {
    if (processCondition == DONE) {
      return;
    }
    if (initialTicketOwnerSession != accessInfos.getTicketOwnerSessionId()) {
      processCondition = DONE;
      // ticket owner already changed, nothing to do
      return;
    }
    if (!accessInfos.isInTicket(initialRequest.getSessionId())) {
      processCondition = REQUESTER_LEFT_TICKET;
      return;
    }
    if ((processCondition == NEW) || (processCondition == ACCESS_REQUESTED)) {
      if (initialRequest.getTime() + WAITING_TIME < System.currentTimeMillis()) {
        processCondition = TIME_EXPIRED;
        return;
      }
    }
  }

}
