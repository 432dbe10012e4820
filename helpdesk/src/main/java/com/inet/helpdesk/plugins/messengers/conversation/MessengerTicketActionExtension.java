/*
 * Defines the messenger ticket actions and hooks them into action processing. Five negative action
 * IDs with matching ActionVO templates stand for supporter replies, send errors, AI replies,
 * support requests and incoming user messages. createIfApplicable copies a messenger ticket's
 * inbound channel onto each step made with one of these actions. checkActionPreconditions limits a
 * running messenger conversation to user messages and support requests. Both additional-action
 * methods offer a supporter reply action copied from the stored reply action.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerChannelReaStepField;
import com.inet.helpdesk.shared.model.Status;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This factory never returns an extension. Its effect comes from the step field it fills and from
 * the precondition and action-list hooks.
 */
public class MessengerTicketActionExtension implements TicketActionExtensionFactory
{

  /**
   * Normal supporter reply.
   */
  public static final int MESSENGER_REPLY_ACTION_ID = -130;

  /**
   * System action for messenger delivery failures.
   */
  public static final int MESSENGER_SEND_ERROR_ACTION_ID = -131;

  /**
   * Automated AI reply.
   */
  public static final int MESSENGER_AI_RESPONSE_ACTION_ID = -132;

  /**
   * Request that a human supporter takes over the messenger ticket.
   */
  public static final int MESSENGER_REQUEST_SUPPORT_ACTION_ID = -133;

  /**
   * Incoming user message from a messenger.
   */
  public static final int MESSENGER_USER_MESSAGE_ACTION_ID = -134;

  /**
   * Action for normal messenger supporter replies.
   */
  public static final ActionVO MESSENGER_REPLY_ACTION = new ActionVO(
          MESSENGER_REPLY_ACTION_ID,
          "Messenger Antwort",
          200,
          true,
          0,
          0,
          0.0,
          false,
          0,
          false
  );

  /**
   * Action for delivery failures.
   */
  public static final ActionVO MESSENGER_SEND_ERROR_ACTION = new ActionVO(
          MESSENGER_SEND_ERROR_ACTION_ID,
          "Messenger Fehler",
          200,
          true,
          0,
          0,
          0.0,
          false,
          64,
          false
  );

  /**
   * Action for AI-generated messenger replies.
   */
  public static final ActionVO MESSENGER_AI_RESPONSE_ACTION = new ActionVO(
          MESSENGER_AI_RESPONSE_ACTION_ID,
          "Messenger KI-Antwort",
          200,
          true,
          0,
          0,
          0.0,
          false,
          0,
          false
  );

  /**
   * Action requesting that a human supporter continues the conversation.
   */
  public static final ActionVO MESSENGER_REQUEST_SUPPORT_ACTION = new ActionVO(
          MESSENGER_REQUEST_SUPPORT_ACTION_ID,
          "Supporter soll antworten",
          200,
          true,
          0,
          0,
          0.0,
          false,
          0,
          false
  );

  /**
   * Action for normal messenger user replies.
   */
  public static final ActionVO MESSENGER_USER_MESSAGE_ACTION = new ActionVO(
          MESSENGER_USER_MESSAGE_ACTION_ID,
          "Messenger Nachricht",
          200,
          true,
          0,
          0,
          0.0,
          false,
          64,
          false
  );

  @Override
  public TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket ticket,
                                                  @Nonnull ActionVO action,
                                                  @Nonnull ExtensionArguments arguments,
                                                  @Nonnull MutableReaStepData reaStepFields)
  {
    // Both the action ID and the ticket's state before the change are checked, so a change without
    // an old ticket state gets no channel field on its step.
    if ((action.getId() == MESSENGER_REPLY_ACTION_ID
         || action.getId() == MESSENGER_SEND_ERROR_ACTION_ID
         || action.getId() == MESSENGER_AI_RESPONSE_ACTION_ID
         || action.getId() == MESSENGER_REQUEST_SUPPORT_ACTION_ID
         || action.getId() == MESSENGER_USER_MESSAGE_ACTION_ID)
        && ticket.getOldTicket().isPresent()
        && ConversationTicketService.isMessengerTicket(ticket.getOldTicket().get()))
    {
      // Store the ticket's inbound channel on the step.
      reaStepFields.put(MessengerChannelReaStepField.INSTANCE, ticket.getOldTicket().get().getEmailEingang());
    }
    // No actual extension is required here; only the step field is set.
    return null;
  }

  @Override
  public String checkActionPreconditions(TicketVO ticket,
                                         ActionVO action,
                                         TicketPermissionContext ticketPermissionInfo)
  {
    // Null means no objection and a non-null string is the refusal text. Non-messenger tickets and
    // missing arguments are never restricted here.
    if (ticket == null || action == null || !ConversationTicketService.isMessengerTicket(ticket))
      return null;

    ConversationIdentity context = MessengerConversationContext.get();
    // Without a conversation context, every action on a messenger ticket passes this check.
    if (context == null)
      return null;

    // Within a messenger conversation only user messages and support requests are allowed.
    return action.getId() == MESSENGER_USER_MESSAGE_ACTION_ID || action.getId() == MESSENGER_REQUEST_SUPPORT_ACTION_ID
      ? null : "Action is forbidden for messenger webhook.";
  }

  @Override
  public List<ActionVO> additionalActionsForTicket(TicketVO ticket)
  {
    // Closed or deleted messenger tickets are offered no extra reply action.
    if (ticket == null || !ConversationTicketService.isMessengerTicket(ticket) || Status.isClosedOrDeletedStatus(ticket.getStatusID()))
      return Collections.emptyList();
    ActionVO action = createSupporterReplyAction();
    return action == null ? Collections.emptyList() : List.of(action);
  }

  @Override
  public List<ActionVO> additionalActionsForSystemComponents()
  {
    // Makes the supporter reply action known to system components.
    ActionVO action = createSupporterReplyAction();
    return action == null ? Collections.emptyList() : List.of(action);
  }

  /**
   * Builds the offered action from the stored one, so its display value, status, billing values
   * and flags follow the stored settings, except that the fourth constructor argument is fixed to
   * false.
   */
  private static ActionVO createSupporterReplyAction()
  {
    ActionVO action = ActionManager.getInstance().get(MESSENGER_REPLY_ACTION_ID);
    // A missing or deleted stored action gives null, and both callers then offer an empty list.
    if (action == null || action.isDeleted())
      return null;
    return new ActionVO(
            MESSENGER_REPLY_ACTION_ID,
            action.getDisplayValue(),
            action.getStatusID(),
            false,
            action.getBillingType(),
            action.getLumpSumType(),
            action.getFixedCharge(),
            action.isDeleted(),
            action.getSpecial(),
            action.isHidden()
    );
  }

  @Override
  public int getExecutionPriority()
  {
    return Integer.MIN_VALUE;
  }
}
