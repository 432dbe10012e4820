/*
 * Receives Facebook Messenger webhook calls. A GET answers the subscription handshake. A POST
 * carries updates: the raw body is read once, and the account is chosen by the Page ID in the
 * payload or, failing that, by whichever enabled account's app secret validates the
 * X-Hub-Signature-256 HMAC; otherwise the request gets 403. Parsed messages are routed either to
 * the /finish and /support commands, which are answered directly through one FacebookClient, or to
 * the ticket service, and reactions follow. Failures inside the message and reaction loops are
 * only logged, so a request that passes the signature check ends with 200.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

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
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@InternalApi
public class FacebookWebhookServlet extends HttpServlet implements PluginServlet {

  public static final String PATH_SPEC = "/hooks/messenger/facebook";

  private static final String SIGNATURE_HEADER = "X-Hub-Signature-256";
  private static final String FINISH_COMMAND_RESPONSE = "Ticket closed. To contact us again, just write another message.";
  private static final String FINISH_COMMAND_NO_TICKET_RESPONSE = "There is no open ticket right now. To contact us, just write another message.";
  private static final String SUPPORT_COMMAND_RESPONSE = "A human supporter will take over the ticket.";
  private static final String SUPPORT_COMMAND_NO_TICKET_RESPONSE = "There is no open ticket right now. To contact us, just write another message.";

  private final FacebookAccountStore facebookAccountStore;
  private final ConversationTicketService conversationTicketService;

  /**
   * Builds its own store and ticket service; the second constructor lets callers supply both.
   */
  public FacebookWebhookServlet() {
    this(new FacebookAccountStore(), new ConversationTicketService());
  }

  public FacebookWebhookServlet(@Nonnull FacebookAccountStore facebookAccountStore,
                                @Nonnull ConversationTicketService conversationTicketService) {
    this.facebookAccountStore = facebookAccountStore;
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
    // Methods are compared ignoring case; anything other than GET or POST gets 405 with no body.
    if ("GET".equalsIgnoreCase(request.getMethod())) {
      verifyWebhook(request, response);
      return;
    }
    if (!"POST".equalsIgnoreCase(request.getMethod())) {
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    // The body is kept as one string because the signature check and both parsers need the same
    // content. The HMAC is computed over this string's UTF-8 encoding.
    String requestJson = IOFunctions.readString(request.getInputStream(), java.nio.charset.StandardCharsets.UTF_8);
    String pageId = FacebookUpdate.pageId(requestJson);
    // A Page ID found in the store selects that account directly. Otherwise every enabled
    // account's secret is tried against the signature.
    Optional<FacebookAccount> account = facebookAccountStore.findByPageId(pageId);
    if (account.isEmpty()) {
      account = findAccountBySignature(requestJson, request.getHeader(SIGNATURE_HEADER));
      if (account.isEmpty()) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      // The update is still processed for the signature-matched account, and the mismatch is only
      // logged.
      HelpDeskMessengersServerPlugin.LOGGER.warn("Facebook webhook Page ID '" + pageId
              + "' did not match a configured Page ID. Processing update with the signature-matched account '"
              + account.get().webhookId() + "'.");
    } else if (!isValidSignature(requestJson, request.getHeader(SIGNATURE_HEADER), account.get().appSecret())) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    List<InboundConversationMessage> messages = FacebookUpdate.parseInboundMessages(requestJson, account.get());
    List<InboundConversationReaction> reactions = FacebookUpdate.parseInboundReactions(requestJson, account.get());
    // One client per request, built from the resolved account, serves both the command replies and
    // the ticket handling below.
    FacebookClient client = new FacebookClient(account.get());
    for (InboundConversationMessage message : messages) {
      // Each message has its own try block, so one failing message neither stops the rest nor
      // changes the 200 response.
      try {
        // Commands are checked before normal handling, so a /finish or /support text never reaches
        // a ticket as a message. The boolean from the service picks which reply text is sent.
        if (isFinishCommand(message.text())) {
          boolean closed = conversationTicketService.closeOpenTicket(message.identity());
          client.sendMessage(new OutboundConversationMessage(message.identity(), finishCommandResponseText(closed)));
        } else if (isSupportCommand(message.text())) {
          boolean requested = conversationTicketService.requestHumanSupport(message.identity(), account.get().ticketResourceId());
          client.sendMessage(new OutboundConversationMessage(message.identity(), supportCommandResponseText(requested)));
        } else {
          InboundConversationMessage inboundMessage = message;
          // Attachments are downloaded only when the "attachments" plugin is loaded. Otherwise the
          // message is still handled, with its attachments as parsed.
          if (!inboundMessage.attachments().isEmpty()) {
            if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
              inboundMessage = client.downloadAttachments(inboundMessage);
            } else {
              HelpDeskMessengersServerPlugin.LOGGER.warn("Facebook attachments ignored because attachments plugin is not loaded.");
            }
          }
          conversationTicketService.handleInboundMessage(inboundMessage, account.get().ticketResourceId(), client);
        }
      } catch (RuntimeException exception) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Facebook messenger update.", exception);
      } catch (IOException exception) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not send Facebook messenger command response.", exception);
      }
    }
    // Reactions are applied only after every message in the update has been handled.
    for (InboundConversationReaction reaction : reactions) {
      try {
        conversationTicketService.handleInboundReaction(reaction);
      } catch (RuntimeException exception) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Facebook messenger reaction update.", exception);
      }
    }
    sendOk(response);
  }

  @Nonnull
  private static String finishCommandResponseText(boolean closed) {
    // The fixed reply is rendered in the plain-text dialect before it is sent.
    return MessengerMarkdownRenderer.renderPlainText(closed
                                                     ? FINISH_COMMAND_RESPONSE
                                                     : FINISH_COMMAND_NO_TICKET_RESPONSE,
                                                     MessengerMarkdownDialect.PLAIN_TEXT);
  }

  @Nonnull
  private static String supportCommandResponseText(boolean requested) {
    return MessengerMarkdownRenderer.renderPlainText(requested
                                                     ? SUPPORT_COMMAND_RESPONSE
                                                     : SUPPORT_COMMAND_NO_TICKET_RESPONSE,
                                                     MessengerMarkdownDialect.PLAIN_TEXT);
  }

  @Nonnull
  private Optional<FacebookAccount> findAccountBySignature(@Nonnull String requestJson, String signatureHeader) {
    // Accounts are tried in the order the store returns them, and the first whose secret validates
    // wins. If two accounts share a secret, the earlier one is chosen.
    return facebookAccountStore.findEnabledAccounts()
                               .stream()
                               .filter(account -> isValidSignature(requestJson, signatureHeader, account.appSecret()))
                               .findFirst();
  }

  private static void sendOk(@Nonnull HttpServletResponse response) throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json; charset=utf-8");
    response.getOutputStream().write("{\"ok\":true}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  private void verifyWebhook(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) throws IOException {
    String mode = request.getParameter("hub.mode");
    String verifyToken = request.getParameter("hub.verify_token");
    String challenge = request.getParameter("hub.challenge");
    // All three conditions must hold: mode "subscribe", a challenge present, and a verify token
    // that matches a stored account. For example, hub.mode=subscribe, hub.verify_token=T and
    // hub.challenge=123 with T stored returns "123" as plain text. Anything else gets 403.
    if ("subscribe".equals(mode) && challenge != null && !facebookAccountStore.findByVerifyToken(verifyToken).isEmpty()) {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/plain; charset=utf-8");
      response.getOutputStream().write(challenge.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return;
    }
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

  private static boolean isValidSignature(@Nonnull String requestJson, String signatureHeader, @Nonnull String appSecret) {
    // A missing header, or one without the "sha256=" prefix, fails before any MAC is computed.
    if (signatureHeader == null || !signatureHeader.startsWith("sha256=")) {
      return false;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
      // The expected value is "sha256=" followed by the lowercase hex of the HMAC-SHA256 of the
      // body, keyed with the app secret. Whole strings are compared, so a header carrying
      // uppercase hex does not match. MessageDigest.isEqual takes time independent of where the
      // bytes differ.
      String expected = "sha256=" + hex(mac.doFinal(requestJson.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
      return MessageDigest.isEqual(expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                                   signatureHeader.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException | java.security.InvalidKeyException exception) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not verify Facebook webhook signature.", exception);
      return false;
    }
  }

  private static boolean isFinishCommand(@Nonnull String text) {
    // Only the first whitespace-separated word counts, compared ignoring case. "  /FINISH thanks"
    // matches, but "/finished" does not. Blank text strips to "" and does not match.
    return "/finish".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  private static boolean isSupportCommand(@Nonnull String text) {
    return "/support".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  @Nonnull
  private static String hex(byte[] bytes) {
    // Masking with 0xff maps a signed byte to 0..255, so -1 becomes "ff" rather than "ffffffff".
    // Each byte always yields exactly two characters.
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      hex.append(String.format("%02x", value & 0xff));
    }
    return hex.toString();
  }
}
