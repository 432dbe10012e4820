/*
 * Turns normalized messenger traffic into help-desk ticket activity. An inbound message either
 * extends the highest-ID open ticket for its channel, account and conversation identity, appends
 * to a closed one that is still within the reactivation window, or creates a new ticket.
 * Reactions, close commands and human-support requests are routed to the matching ticket in the
 * same way. Public entry points run in a privileged user scope, and the message and reaction
 * handlers bind the identity to MessengerConversationContext and clear it in finally. When AI is
 * enabled and a callback is registered, a background thread later rebuilds the conversation as
 * role-tagged plain text and passes it to that callback unless a human handoff step exists.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerChannelReaStepField;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerReaStepFields;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerTicketFields;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigUtils;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates and extends tickets for one normalized Messenger inbound message.
 */
public class ConversationTicketService {

  /**
   * Plain-text step text written when a user closes the open ticket from the messenger.
   */
  private static final String CLOSED_BY_USER_TEXT = "Closed by messenger /finish command.";

  /**
   * Plain-text step text for the request-support step added by applyHumanSupportRequest.
   */
  private static final String HUMAN_REQUEST_TEXT = "The user requests the presence of a supporter.";

  /**
   * Upper bound on subject length in characters; subjectFrom cuts longer text, so a 60-character
   * message keeps its first 50.
   */
  private static final int SUBJECT_MAX_LENGTH = 50;

  /**
   * Process-wide hook invoked after an inbound user message lands on a ticket. It is volatile so a
   * callback registered on one thread is visible to request threads and AI worker threads. Null
   * disables the AI path even when AI is enabled in configuration.
   */
  @Nullable
  private static volatile MessengerAIApplyCallback AI_APPLY_CALLBACK;

  /**
   * Replaces any earlier callback; passing null stops triggerAIIfNeeded from dispatching.
   */
  public static void setAIApplyCallback(@Nullable MessengerAIApplyCallback callback) {
    AI_APPLY_CALLBACK = callback;
  }

  @Nullable
  public static MessengerAIApplyCallback getAIApplyCallback() {
    return AI_APPLY_CALLBACK;
  }

  /**
   * Overload with no resource and no auto-reply channel. Without AI, a new ticket is created with
   * no configured resource and no auto reply is sent.
   */
  public int handleInboundMessage(@Nonnull InboundConversationMessage message) {
    return handleInboundMessage(message, null);
  }

  /**
   * Overload that passes a resource but no auto-reply channel, so no auto reply is ever sent from
   * here.
   */
  public int handleInboundMessage(@Nonnull InboundConversationMessage message,
                                  @Nullable String ticketResourceId) {
    return handleInboundMessage(message, ticketResourceId, null);
  }

  /**
   * Lookup order matters: an open ticket is preferred, then a closed ticket inside the
   * reactivation window, and only then a new ticket. A new ticket triggers either the AI or,
   * without AI, the auto reply. An existing ticket gets the message as a user step and then the AI
   * check. Returns the ticket ID. The message's temporary files are deleted and the context is
   * cleared in finally, even if ticket creation throws.
   */
  public int handleInboundMessage(@Nonnull InboundConversationMessage message,
                                  @Nullable String ticketResourceId,
                                  @Nullable ConversationChannel autoReplyChannel) {
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      // Bound before any ticket lookup or change, so the identity is set while every ticket
      // operation below runs.
      MessengerConversationContext.set(message.identity());
      try {
        TicketVO ticket = findOpenTicket(message.identity());
        // The caller's resource is kept unchanged for the AI callback. The new-ticket resource may
        // differ: with AI enabled it becomes the configured AI resource, or null when none is
        // configured.
        String humanResourceId = ticketResourceId;
        String newTicketResourceId = aiTicketResourceId(ticketResourceId);
        if (ticket == null) {
          ticket = findReusableClosedTicket(message.identity());
          if (ticket == null) {
            // The new ticket already carries the message as its initial step, so
            // applyInboundMessage is not called on this path.
            ticket = createTicket(message, newTicketResourceId);
            if (MessengersConfigUtils.isAIEnabled()) {
              triggerAIIfNeeded(ticket.getID(), humanResourceId);
            } else {
              sendAutoReply(message, autoReplyChannel);
            }
            return ticket.getID();
          }
        }
        // Open tickets and reusable closed tickets both get the message appended as a user-message
        // step. Attachments are handled the same way as on ticket creation.
        applyInboundMessage(ticket.getID(), message);
        triggerAIIfNeeded(ticket.getID(), humanResourceId);
        return ticket.getID();
      } finally {
        message.deleteTemporaryFiles();
        MessengerConversationContext.clear();
      }
    }
  }

  /**
   * Closes the highest-ID open ticket of the identity by applying the built-in action with a fixed
   * text and the channel as step data. Returns false and changes nothing when no open ticket
   * exists.
   */
  public boolean closeOpenTicket(@Nonnull ConversationIdentity identity) {
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      TicketVO ticket = findOpenTicket(identity);
      if (ticket == null) {
        return false;
      }

      ActionVO action = ActionManager.getInstance().get(Actions.AKTION_BEENDEN);
      MutableReaStepData reaStepData = new MutableReaStepData();
      reaStepData.put(MessengerChannelReaStepField.INSTANCE, identity.channel());
      TicketManager.getManipulator().applyAction(ticket.getID(), reaStepData,
                                                 ReaStepTextVO.of(CLOSED_BY_USER_TEXT, false), action, ExtensionArguments.create());
      return true;
    }
  }

  /**
   * Adds a request-support step to the highest-ID open ticket and assigns the given resource when
   * it parses as a GUID. Returns false when there is no open ticket. It returns true even when
   * applyHumanSupportRequest only logged a missing action.
   */
  public boolean requestHumanSupport(@Nonnull ConversationIdentity identity,
                                     @Nullable String ticketResourceId) {
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      TicketVO ticket = findOpenTicket(identity);
      if (ticket == null) {
        return false;
      }
      applyHumanSupportRequest(ticket.getID(), identity.channel(), ticketResourceId);
      return true;
    }
  }

  /**
   * Records a provider reaction as a user-message step on the ticket whose steps contain the
   * reacted-to provider message ID. Returns false when no such ticket exists, or when a step
   * already carries the same reaction event ID, so repeated deliveries of one event add only one
   * step.
   */
  public boolean handleInboundReaction(@Nonnull InboundConversationReaction reaction) {
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      MessengerConversationContext.set(reaction.identity());
      try {
        TicketVO ticket = findTicketForReaction(reaction);
        if (ticket == null) {
          return false;
        }
        if (isDuplicateReaction(ticket.getID(), reaction.eventId())) {
          return false;
        }
        applyReactionComment(ticket.getID(), reaction);
        return true;
      } finally {
        MessengerConversationContext.clear();
      }
    }
  }

  /**
   * Serializes provider message IDs into one newline-separated string for a step field. Nulls and
   * blanks are dropped, each ID is trimmed, and duplicates are removed while first-seen order is
   * kept. Example: [" a", "b", "a", ""] becomes "a\nb"; an empty list gives an empty string.
   */
  static @Nonnull String encodeProviderMessageIds(@Nonnull List<String> providerMessageIds) {
    return providerMessageIds.stream()
                             .filter(id -> id != null && !id.isBlank())
                             .map(String::trim)
                             .collect(Collectors.toCollection(LinkedHashSet::new))
                             .stream()
                             .collect(Collectors.joining("\n"));
  }

  /**
   * Reverse of encodeProviderMessageIds: splits on any line-break sequence and compares trimmed
   * entries exactly. A null field or a blank search ID never matches.
   */
  private static boolean containsProviderMessageId(@Nullable String encodedIds,
                                                   @Nonnull String providerMessageId) {
    if (encodedIds == null || providerMessageId.isBlank()) {
      return false;
    }
    for (String id : encodedIds.split("\\R")) {
      if (providerMessageId.equals(id.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resource for a newly created ticket. Without AI the caller's value is used unchanged. With AI
   * the configured AI resource is used, and the result is null if none is configured, in which
   * case the caller's value is ignored.
   */
  @Nullable
  private static String aiTicketResourceId(@Nullable String fallbackResourceId) {
    if (!MessengersConfigUtils.isAIEnabled()) {
      return fallbackResourceId;
    }
    GUID aiResource = MessengersConfigUtils.AI_MESSENGERS_RESOURCE_VALUE.get();
    return aiResource == null ? null : aiResource.toString();
  }

  /**
   * Skips dispatch when there is no callback, AI is off, or the ticket already has a handoff step.
   * The worker waits one second and checks for a handoff again, since a support request or
   * supporter reply may arrive in between. It then builds the conversation and calls the callback
   * with the caller's resource. Failures are logged. An interrupt restores the thread's flag and
   * ends the worker without calling back.
   */
  private static void triggerAIIfNeeded(int ticketId, @Nullable String humanResourceId) {
    MessengerAIApplyCallback callback = getAIApplyCallback();
    if (callback == null || !MessengersConfigUtils.isAIEnabled() || hasHumanHandoff(ticketId)) {
        return;
    }
    // Each call starts its own named thread, so the inbound request returns without waiting for
    // the AI.
    new Thread(() -> {
        try {
            Thread.sleep(1000);
            if (hasHumanHandoff(ticketId)) {
                return;
            }
            List<ConversationStepWithRole> conversationSteps = buildConversationSteps(ticketId);
            callback.onUserMessageApplied(ticketId, conversationSteps, humanResourceId);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            HelpDeskMessengersServerPlugin.LOGGER.error(
                "Messenger AI apply callback failed for ticket " + ticketId + ".", exception);
        }
    }, "Messenger-AI-Apply").start();
  }

  /**
   * True as soon as any step of the ticket uses the request-support or supporter-reply action. A
   * null step list counts as no handoff.
   */
  private static boolean hasHumanHandoff(int ticketId) {
    List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
    if (steps == null) {
        return false;
    }
    for (ReaStepVO step : steps) {
        int actionId = step.getActionID();
        // -133: support requested by the user, -130: supporter step
        if (actionId == MessengerTicketActionExtension.MESSENGER_REQUEST_SUPPORT_ACTION_ID || actionId == MessengerTicketActionExtension.MESSENGER_REPLY_ACTION_ID) {
            return true;
        }
    }
    return false;
  }

  /**
   * Builds the AI input from the ticket's steps. Each step gets a role from roleForAction, and
   * steps with no role, no text or only whitespace are skipped. HTML is converted to plain text
   * and trimmed, and each entry is stored as non-HTML text. The list is reversed at the end, so
   * its order is the opposite of the reader's step order. An unknown ticket or a ticket without
   * steps yields an empty list.
   */
  private static @Nonnull List<ConversationStepWithRole> buildConversationSteps(int ticketId) {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    List<ReaStepVO> allSteps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
    if (ticket == null || allSteps == null || allSteps.isEmpty()) {
        return Collections.emptyList();
    }

    List<ConversationStepWithRole> result = new ArrayList<>();
    // May be null; when present, the ticket's first step counts as user text whatever its action.
    Integer initialStepId = ticket.getAttribute(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID);

    for (ReaStepVO step : allSteps) {
        ConversationRole role = roleForAction(step.getActionID(), initialStepId, step.getID());
        if (role == null) {
            continue;
        }
        ReaStepTextVO textVO = TicketManager.getReaderForSystem().getReaStepText(step.getID());
        if (textVO == null) {
            continue;
        }
        String content = textVO.getTextWithoutDuplicate();
        if (content == null || content.isBlank()) {
            continue;
        }
        // Checked again after conversion because content can become empty once HTML is turned into
        // text.
        String plainText = textVO.hasHtmlContent() ? HtmlConverter.html2text(content) : content;
        if (plainText == null || plainText.trim().isEmpty()) {
            continue;
        }
        result.add(ConversationStepWithRole.of(ReaStepTextVO.of(plainText.trim(), false), role));
    }

    Collections.reverse(result);
    return result;
  }

  /**
   * Roles are checked in priority order. The user-message action or the ticket's initial step
   * gives USER, then supporter reply gives SUPPORTER, then AI response gives AI. Any other action,
   * such as request-support, yields null and the step is left out. Example: initial step ID 10
   * maps to USER whatever its action ID.
   */
  private static @Nullable ConversationRole roleForAction(int actionId,
                                                          @Nullable Integer initialStepId,
                                                          int stepId) {
    // -134: inbound messenger message, -130: supporter step, -132: AI answer
    if (actionId == MessengerTicketActionExtension.MESSENGER_USER_MESSAGE_ACTION_ID
        || initialStepId != null && initialStepId == stepId) {
        return ConversationRole.USER;
    }
    if (actionId == MessengerTicketActionExtension.MESSENGER_REPLY_ACTION_ID) {
        return ConversationRole.SUPPORTER;
    }
    if (actionId == MessengerTicketActionExtension.MESSENGER_AI_RESPONSE_ACTION_ID) {
        return ConversationRole.AI;
    }
    return null;
  }

  /**
   * Sends the configured auto reply for a new ticket when AI is off. Nothing is sent without a
   * channel or when the configured text is blank. The text is rendered for the channel's markdown
   * dialect. An IOException from sending is only logged, so the ticket ID is still returned.
   */
  private static void sendAutoReply(@Nonnull InboundConversationMessage message,
                                    @Nullable ConversationChannel autoReplyChannel) {
    if (autoReplyChannel == null) {
      return;
    }

    String rawText = autoReplyText();
    if (rawText.isBlank()) {
      return;
    }

    String text = MessengerMarkdownRenderer.renderPlainText(rawText, autoReplyChannel.getMarkdownDialect());
    try {
      autoReplyChannel.sendMessage(new OutboundConversationMessage(message.identity(), text));
    } catch (IOException exception) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not send messenger auto reply for conversation '"
                                                 + message.identity().conversationId() + "'.", exception);
    }
  }

  /**
   * Reads the configured auto-reply text and replaces the <senderemailaddress> placeholder with
   * the configured mail sender.
   */
  private static @Nonnull String autoReplyText() {
    return ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.AUTO_REPLY_TEXT).replace(
      "<senderemailaddress>", ConfigurationManager.getInstance().getCurrent().get(ConfigKey.MAIL_SENDER));
  }

  /**
   * The search narrows by channel, account and conversation, plus a status ID between 0 and 299.
   * Results are reloaded and filtered again with Status.isClosedOrDeletedStatus, and the highest
   * ticket ID wins when several match. Returns null when none match.
   */
  @Nullable
  public TicketVO findOpenTicket(@Nonnull ConversationIdentity identity) {
    SearchCommand command = new SearchCommand(
        new SearchCondition(MessengerTicketFields.CHANNEL.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.channel()), new SearchCondition(MessengerTicketFields.ACCOUNT_ID.getKey(),
                                                                     SearchCondition.SearchTermOperator.Equals,
                                                                     identity.accountId()),
        new SearchCondition(MessengerTicketFields.CONVERSATION_ID.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.conversationId()),
        new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchCondition.SearchTermOperator.BETWEEN,
                            new Object[] { 0, 299 }));
    Set<Integer> ticketIds = TicketManager.getReaderForSystem().getSearchEngine().simpleSearch(command);
    return ticketIds.stream().map(id -> TicketManager.getReaderForSystem().getTicket(id)).filter(
      ticket -> ticket != null && !Status.isClosedOrDeletedStatus(ticket.getStatusID())).max(
      Comparator.comparingInt(TicketVO::getID)).orElse(null);
  }

  /**
   * Same identity search without the status range. Keeps only closed tickets still within the
   * global reactivation time and returns the one with the highest ID, or null.
   */
  @Nullable
  private TicketVO findReusableClosedTicket(@Nonnull ConversationIdentity identity) {
    SearchCommand command = new SearchCommand(
        new SearchCondition(MessengerTicketFields.CHANNEL.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.channel()), new SearchCondition(MessengerTicketFields.ACCOUNT_ID.getKey(),
                                                                     SearchCondition.SearchTermOperator.Equals,
                                                                     identity.accountId()),
        new SearchCondition(MessengerTicketFields.CONVERSATION_ID.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.conversationId()));
    Set<Integer> ticketIds = TicketManager.getReaderForSystem().getSearchEngine().simpleSearch(command);
    return ticketIds.stream().map(id -> TicketManager.getReaderForSystem().getTicket(id)).filter(
      ticket -> ticket != null && Status.isClosedStatus(ticket.getStatusID())).filter(
      ConversationTicketService::isInsideGlobalReactivationTime).max(Comparator.comparingInt(TicketVO::getID))
                    .orElse(null);
  }

  /**
   * Decides whether a closed ticket can be reused, based on the global reactivation setting in
   * days. A missing setting or missing close date allows reuse, and zero days forbids it.
   * Otherwise the ticket is reusable up to the close date plus the days in milliseconds,
   * inclusive. Example: closed at T with 3 days gives a limit of T + 259200000 ms.
   */
  private static boolean isInsideGlobalReactivationTime(@Nonnull TicketVO ticket) {
    Integer reactivationDays = HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME.getCurrent();
    Long closeDate = ticket.getAttribute(Tickets.ATTRIBUTE_CLOSE_DATE);
    if (reactivationDays == null || closeDate == null) {
      return true;
    }
    if (reactivationDays == 0) {
      return false;
    }
    long timeout = closeDate + TimeUnit.DAYS.toMillis(reactivationDays);
    return System.currentTimeMillis() <= timeout;
  }

  /**
   * Creates the ticket with the message as its first step, a subject derived from the text, the
   * identity stored in the messenger ticket fields, and the email source for the channel. When the
   * resource GUID parses, immediate dispatch is requested if that resource is available. Throws
   * IllegalStateException when the manipulator returns null.
   */
  @Nonnull
  private TicketVO createTicket(@Nonnull InboundConversationMessage message,
                                @Nullable String ticketResourceId) {
    ConversationIdentity identity = message.identity();
    MutableTicketData ticketData = new MutableTicketData();
    ExtensionArguments arguments = extensionArguments(message);
    ticketData.put((TicketField) Tickets.FIELD_SUBJECT, subjectFrom(message.text()));
    ticketData.put(MessengerTicketFields.CHANNEL, identity.channel());
    ticketData.put(MessengerTicketFields.ACCOUNT_ID, identity.accountId());
    ticketData.put(MessengerTicketFields.CONVERSATION_ID, identity.conversationId());
    ticketData.put(MessengerTicketFields.USER_DISPLAY_NAME, identity.displayName());
    // The user name is optional in the identity; the field is left unset rather than stored as
    // null.
    if (identity.userName() != null) {
      ticketData.put(MessengerTicketFields.USER_NAME, identity.userName());
    }
    if (putConfiguredResource(ticketData, ticketResourceId)) {
      arguments.put(ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE);
    }

    TicketVO ticket = TicketManager.getManipulator().createTicket(stepText(message), ticketData,
                                                                  emailSource(identity.channel()), arguments);
    if (ticket == null) {
      throw new IllegalStateException("Could not create messenger ticket.");
    }
    return ticket;
  }

  /**
   * Appends the message as a user-message step with the display name and channel. Attachments
   * travel through the extension arguments, as on ticket creation.
   */
  private void applyInboundMessage(int ticketId, @Nonnull InboundConversationMessage message) {
    ActionVO action = ActionManager.getInstance().get(MessengerTicketActionExtension.MESSENGER_USER_MESSAGE_ACTION_ID);
    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put((ReaStepField) ReaStepVO.FIELD_USER_DISPLAY_NAME, message.identity().displayName());
    reaStepData.put(MessengerChannelReaStepField.INSTANCE, message.identity().channel());
    TicketManager.getManipulator().applyAction(ticketId, reaStepData, stepText(message), action,
                                               extensionArguments(message));
  }

  /**
   * Prefers the formatted variant, stored as HTML. When no formatted text exists, the plain text
   * is stored as non-HTML.
   */
  @Nonnull
  private static ReaStepTextVO stepText(@Nonnull InboundConversationMessage message) {
    String formattedText = message.formattedText();
    return formattedText == null ? ReaStepTextVO.of(message.text(), false) : ReaStepTextVO.of(formattedText, true);
  }

  /**
   * Adds the request-support step inside one ticket operation and, in the same operation, sets the
   * ticket resource when the string parses as a GUID. An absent or invalid resource leaves the
   * current resource untouched. If the action is not registered, a warning is logged and the
   * ticket is unchanged. It is static and opens its own privileged scope, so it can be called
   * without a service instance.
   */
  public static void applyHumanSupportRequest(int ticketId,
                                              @Nonnull String channel,
                                              @Nullable String ticketResourceId) {
    ActionVO action = ActionManager.getInstance().get(MessengerTicketActionExtension.MESSENGER_REQUEST_SUPPORT_ACTION_ID);
    if (action == null) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Messenger request support action is missing for ticket " + ticketId
                                                 + ".");
      return;
    }

    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put(MessengerChannelReaStepField.INSTANCE, channel);
    ReaStepTextVO stepText = ReaStepTextVO.of(HUMAN_REQUEST_TEXT, false);
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      TicketManager.getManipulator().performManipulation(
        (TicketOperationModel model) -> {
          OperationChangedTicket changedTicket = model.changeExistingTicket(ticketId);
          TicketManager.extending().getTicketInnerOperations().applyAction(
            changedTicket, reaStepData, stepText, action, null);
          // Parsed after the step is applied within the same operation; a parse failure is logged
          // and only skips the resource change.
          GUID resourceId = parseResourceId(ticketResourceId);
          if (resourceId != null) {
            changedTicket.getNewTicketData().put((TicketField) Tickets.FIELD_RESOURCE_GUID, resourceId);
          }
        });
    }
  }

  /**
   * Null or blank input gives null without logging. A string that GUID.valueOf rejects with a
   * runtime exception is logged and also gives null.
   */
  @Nullable
  private static GUID parseResourceId(@Nullable String ticketResourceId) {
    if (ticketResourceId == null || ticketResourceId.isBlank()) {
      return null;
    }
    try {
      return GUID.valueOf(ticketResourceId);
    } catch (RuntimeException exception) {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not assign configured messenger handoff resource '"
                                                  + ticketResourceId + "'.", exception);
      return null;
    }
  }

  /**
   * Finds the ticket that owns the reacted-to message. It runs the identity search over tickets in
   * any status, checks them from the highest ID down, and returns the first whose steps contain
   * the target provider message ID, or null.
   */
  @Nullable
  private TicketVO findTicketForReaction(@Nonnull InboundConversationReaction reaction) {
    ConversationIdentity identity = reaction.identity();
    SearchCommand command = new SearchCommand(
        new SearchCondition(MessengerTicketFields.CHANNEL.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.channel()), new SearchCondition(MessengerTicketFields.ACCOUNT_ID.getKey(),
                                                                     SearchCondition.SearchTermOperator.Equals,
                                                                     identity.accountId()),
        new SearchCondition(MessengerTicketFields.CONVERSATION_ID.getKey(), SearchCondition.SearchTermOperator.Equals,
                            identity.conversationId()));
    Set<Integer> ticketIds = TicketManager.getReaderForSystem().getSearchEngine().simpleSearch(command);
    return ticketIds.stream().sorted(Comparator.reverseOrder()).map(
      id -> TicketManager.getReaderForSystem().getTicket(id)).filter(
      ticket -> ticket != null && hasProviderMessageId(ticket.getID(), reaction.targetMessageId())).findFirst()
                    .orElse(null);
  }

  /**
   * Scans every step of the ticket for the provider message ID in its encoded ID field; a null
   * step list gives false.
   */
  private static boolean hasProviderMessageId(int ticketId, @Nonnull String providerMessageId) {
    List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
    if (steps == null) {
      return false;
    }
    for (ReaStepVO step : steps) {
      if (containsProviderMessageId(step.getValue(MessengerReaStepFields.PROVIDER_MESSAGE_IDS),
                                    providerMessageId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the reaction event ID exactly against each step's stored event ID. A step without
   * that field never matches, because equals on a non-null string returns false for null.
   */
  private static boolean isDuplicateReaction(int ticketId, @Nonnull String eventId) {
    List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
    if (steps == null) {
      return false;
    }
    for (ReaStepVO step : steps) {
      if (eventId.equals(step.getValue(MessengerReaStepFields.REACTION_EVENT_ID))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the emoji as plain step text with the user-message action and tags the step with the
   * event ID, so isDuplicateReaction can detect redelivery. No attachments are passed.
   */
  private static void applyReactionComment(int ticketId, @Nonnull InboundConversationReaction reaction) {
    ActionVO action = ActionManager.getInstance().get(MessengerTicketActionExtension.MESSENGER_USER_MESSAGE_ACTION_ID);
    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put((ReaStepField) ReaStepVO.FIELD_USER_DISPLAY_NAME, reaction.identity().displayName());
    reaStepData.put(MessengerChannelReaStepField.INSTANCE, reaction.identity().channel());
    reaStepData.put(MessengerReaStepFields.REACTION_EVENT_ID, reaction.eventId());
    TicketManager.getManipulator().applyAction(ticketId, reaStepData, ReaStepTextVO.of(reaction.emoji(), false), action,
                                               ExtensionArguments.create());
  }

  /**
   * Recognizes messenger tickets by the email source value set at creation. The check is
   * case-insensitive and covers the four names emailSource can produce.
   */
  public static boolean isMessengerTicket(@Nonnull TicketVO ticket) {
    String emailEingang = ticket.getEmailEingang();
    return "telegram".equalsIgnoreCase(emailEingang) || "whatsapp".equalsIgnoreCase(emailEingang) || "instagram".equalsIgnoreCase(emailEingang) || "facebook".equalsIgnoreCase(emailEingang);
  }

  /**
   * Maps a channel to the email source stored on the ticket, case-insensitively. Any channel other
   * than whatsapp, instagram or facebook, including telegram itself, maps to telegram.
   */
  @Nonnull
  private static String emailSource(@Nonnull String channel) {
    if ("whatsapp".equalsIgnoreCase(channel)) {
        return "whatsapp";
    }
    if ("instagram".equalsIgnoreCase(channel)) {
        return "instagram";
    }
    if ("facebook".equalsIgnoreCase(channel)) {
        return "facebook";
    }
    return "telegram";
  }

  /**
   * Puts the resource GUID into the new ticket data and returns whether it did; the result decides
   * the dispatch-now argument. Null or blank input returns false without logging. An unparsable
   * value is logged, and the ticket is created without a resource.
   */
  private static boolean putConfiguredResource(@Nonnull MutableTicketData ticketData,
                                               @Nullable String ticketResourceId) {
    if (ticketResourceId == null || ticketResourceId.isBlank()) {
      return false;
    }
    try {
      ticketData.put((TicketField) Tickets.FIELD_RESOURCE_GUID, GUID.valueOf(ticketResourceId));
      return true;
    } catch (RuntimeException exception) {
      HelpDeskMessengersServerPlugin.LOGGER.error(
        "Could not assign configured ticket resource '" + ticketResourceId + "' while creating messenger ticket.",
        exception);
      return false;
    }
  }

  /**
   * Wraps attachments that have content as LargeContent entries under the attachments plugin key.
   * With no attachments, or when the attachments plugin is not loaded, empty arguments are
   * returned. Attachments lacking content are skipped with a warning, and if none remain, no
   * attachment argument is added.
   */
  @Nonnull
  private static ExtensionArguments extensionArguments(@Nonnull InboundConversationMessage message) {
    ExtensionArguments arguments = ExtensionArguments.create();
    if (message.attachments().isEmpty()) {
      return arguments;
    }
    if (!ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Messenger attachments ignored because attachments plugin is not loaded.");
      return arguments;
    }

    List<LargeContent> contents = new ArrayList<>();
    for (ConversationAttachment attachment : message.attachments()) {
      if (!attachment.hasContent()) {
        HelpDeskMessengersServerPlugin.LOGGER.warn("Messenger attachment '" + attachment.fileName()
                                                   + "' ignored because content is not available.");
        continue;
      }
      LargeContent content = new LargeContent(attachment.streamProvider());
      content.setName(attachment.fileName());
      // The last-modified time is the moment of processing, not any time from the provider.
      content.setLastModified(System.currentTimeMillis());
      content.setContentType(AttachmentType.Attachment);
      contents.add(content);
    }
    if (!contents.isEmpty()) {
      arguments.put(AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData(contents));
    }
    return arguments;
  }

  /**
   * Trims the text, collapses every run of whitespace (including line breaks) into one space, then
   * cuts it to 50 characters. Example: "  Hello\n\n  world " becomes "Hello world".
   */
  @Nonnull
  private static String subjectFrom(@Nonnull String text) {
    String subject = text.trim().replaceAll("\\s+", " ");
    return subject.length() <= SUBJECT_MAX_LENGTH ? subject : subject.substring(0, SUBJECT_MAX_LENGTH);
  }
}
