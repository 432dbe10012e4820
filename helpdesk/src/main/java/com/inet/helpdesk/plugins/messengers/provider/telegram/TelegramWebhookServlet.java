/*
 * Receives Telegram webhook POSTs, finds the bot account by the secret header, and turns each
 * update into help desk work. A parsed message goes one of three ways: /finish closes the open
 * ticket and replies, /support asks for a human and replies, and anything else goes to the ticket
 * service together with a client for replies. Attachments are downloaded first, but only when the
 * attachments plugin is loaded. An update with no message is tried as a reaction. Every request
 * that passes the method and account checks ends in 200 with a small JSON body, even when handling
 * failed and was only logged.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationTicketService;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationReaction;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownDialect;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownRenderer;
import com.inet.helpdesk.plugins.messengers.conversation.OutboundConversationMessage;
import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Telegram webhook endpoint for messengers.
 */
@InternalApi
public class TelegramWebhookServlet extends HttpServlet implements PluginServlet {

  /** Webhook path. */
  public static final String PATH_SPEC = "/hooks/messenger/telegram";

  /**
   * Header whose value selects the Telegram account for this request; the lookup is its only use
   * here.
   */
  private static final String TELEGRAM_SECRET_HEADER = "X-Telegram-Bot-Api-Secret-Token";
  private static final String FINISH_COMMAND_RESPONSE = "Ticket closed. To contact us again, just write another message.";
  private static final String FINISH_COMMAND_NO_TICKET_RESPONSE =
      "There is no open ticket right now. To contact us, just write another message.";
  private static final String SUPPORT_COMMAND_RESPONSE = "A human supporter will take over the ticket.";
  private static final String SUPPORT_COMMAND_NO_TICKET_RESPONSE =
      "There is no open ticket right now. To contact us, just write another message.";

  private final TelegramAccountStore telegramAccountStore;
  private final ConversationTicketService conversationTicketService;

  /**
   * Creates the webhook endpoint with default stores.
   */
  public TelegramWebhookServlet() {
    this(new TelegramAccountStore(), new ConversationTicketService());
  }

  /**
   * Creates the webhook endpoint.
   * @param telegramAccountStore account store
   * @param conversationTicketService ticket service
   */
  public TelegramWebhookServlet(@Nonnull TelegramAccountStore telegramAccountStore,
                                @Nonnull ConversationTicketService conversationTicketService) {
    this.telegramAccountStore = telegramAccountStore;
    this.conversationTicketService = conversationTicketService;
  }

  @Override
  @Nonnull
  public String getPathSpec() {
    return PATH_SPEC;
  }

  @Override
  public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
      throws ServletException, IOException {
    // Only POST is handled; any other method gets 405 and the body is never read.
    if (!"POST".equalsIgnoreCase(request.getMethod())) {
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    // An unmatched header gives 403 before the body is read, so no ticket work happens for an
    // unknown bot.
    Optional<TelegramAccount> account = telegramAccountStore.findByWebhookSecret(request.getHeader(TELEGRAM_SECRET_HEADER));
    if (account.isEmpty()) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // The body is read once as a UTF-8 string, because both the message parser and the reaction
    // parser need it.
    String requestJson = IOFunctions.readString(request.getInputStream(), StandardCharsets.UTF_8);
    Optional<InboundConversationMessage> message = TelegramUpdate.parseInboundMessage(requestJson, account.get());
    if (message.isPresent()) {
      try {
        // The finish check comes before the support check, so a text counts as a command only
        // through its first token; all other texts become ticket messages.
        if (isFinishCommand(message.get().text(), account.get())) {
          boolean closed = conversationTicketService.closeOpenTicket(message.get().identity());
          new TelegramClient(account.get()).sendMessage(new OutboundConversationMessage(
              message.get().identity(),
              finishCommandResponseText(closed)));
        } else if (isSupportCommand(message.get().text())) {
          boolean requested = conversationTicketService.requestHumanSupport(
              message.get().identity(),
              account.get().ticketResourceId());
          new TelegramClient(account.get()).sendMessage(new OutboundConversationMessage(
              message.get().identity(),
              supportCommandResponseText(requested)));
        } else {
          TelegramClient client = new TelegramClient(account.get());
          InboundConversationMessage inboundMessage = message.get();
          // Without the attachments plugin, the message keeps its attachment entries and is passed
          // on unchanged, with only a warning logged.
          if (!inboundMessage.attachments().isEmpty()) {
            if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
              inboundMessage = client.downloadAttachments(inboundMessage);
            } else {
              HelpDeskMessengersServerPlugin.LOGGER.warn("Telegram attachments ignored because attachments plugin is not loaded.");
            }
          }
          conversationTicketService.handleInboundMessage(inboundMessage, account.get().ticketResourceId(), client);
        }
      } catch (RuntimeException exception) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Telegram messenger update.", exception);
      } catch (IOException exception) {
        // An IOException from downloading attachments, sending a reply or handling the message
        // ends up here and is only logged.
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not send Telegram messenger command response.", exception);
      }
    } else {
      // Reactions are parsed only when no message was found, so an update is never handled as
      // both.
      Optional<InboundConversationReaction> reaction = TelegramUpdate.parseInboundReaction(requestJson, account.get());
      if (reaction.isPresent()) {
        try {
          conversationTicketService.handleInboundReaction(reaction.get());
        } catch (RuntimeException exception) {
          HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Telegram messenger reaction update.", exception);
        }
      }
    }

    // Updates that are neither a message nor a reaction also get this 200 reply.
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json; charset=utf-8");
    response.getOutputStream().write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The reply depends on whether a ticket was closed, and it goes through renderPlainText for the
   * TELEGRAM_MARKDOWN_V2 dialect before it is sent.
   */
  private static @Nonnull String finishCommandResponseText(boolean closed) {
    return MessengerMarkdownRenderer.renderPlainText(
        closed ? FINISH_COMMAND_RESPONSE : FINISH_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2);
  }

  private static @Nonnull String supportCommandResponseText(boolean requested) {
    return MessengerMarkdownRenderer.renderPlainText(
        requested ? SUPPORT_COMMAND_RESPONSE : SUPPORT_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2);
  }

  private static boolean isFinishCommand(@Nonnull String text, @Nonnull TelegramAccount account) {
    // The text is stripped and split once on whitespace to get the first token. For "
    // /Finish@HelpBot thanks" the token is "/Finish@HelpBot"; for empty text it is "", which
    // matches nothing.
    String command = text.strip().split("\\s+", 2)[0];
    if ("/finish".equalsIgnoreCase(command)) {
      return true;
    }
    // Any token that starts with "/finish@" counts, in any case, so "/FINISH@abc" matches but
    // "/finishing" does not.
    return command.regionMatches(true, 0, "/finish@", 0, "/finish@".length());
  }

  private static boolean isSupportCommand(@Nonnull String text) {
    String command = text.strip().split("\\s+", 2)[0];
    if ("/support".equalsIgnoreCase(command)) {
      return true;
    }
    // Same first-token rule as the finish check: "/support@x" matches, "/supports" does not.
    return command.regionMatches(true, 0, "/support@", 0, "/support@".length());
  }
}
