/*
 * Receives Instagram Messaging webhook calls and turns them into help desk ticket activity. A GET
 * answers the subscription handshake, and a POST is authenticated by an HMAC-SHA256 signature
 * before anything is parsed. The account is looked up by the id in the payload, or else by
 * whichever enabled account's app secret matches the signature. Each message is either a /finish
 * or /support command answered directly, or handed to ConversationTicketService; reactions follow,
 * and only then is the JSON ok written.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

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

/**
 * Servlet for Instagram Messaging webhook requests.
 */
@InternalApi
public class InstagramWebhookServlet extends HttpServlet implements PluginServlet {

  /** Webhook path on this HelpDesk instance. */
  public static final String PATH_SPEC = "/hooks/messenger/instagram";

  /**
   * The header value must be "sha256=" followed by the lowercase hex HMAC-SHA256 of the raw body,
   * keyed with the account's app secret, as checked in isValidSignature.
   */
  private static final String SIGNATURE_HEADER = "X-Hub-Signature-256";
  /**
   * The texts are chosen by the service's boolean result, so a command without an open ticket gets
   * the no-ticket text; the two no-ticket texts are identical.
   */
  private static final String FINISH_COMMAND_RESPONSE = "Ticket closed. To contact us again, just write another message.";
  private static final String FINISH_COMMAND_NO_TICKET_RESPONSE = "There is no open ticket right now. To contact us, just write another message.";
  private static final String SUPPORT_COMMAND_RESPONSE = "A human supporter will take over the ticket.";
  private static final String SUPPORT_COMMAND_NO_TICKET_RESPONSE = "There is no open ticket right now. To contact us, just write another message.";

  /**
   * Used to look accounts up by Instagram account id, by verify token during the handshake, and by
   * scanning enabled accounts for a signature match.
   */
  private final InstagramAccountStore instagramAccountStore;
  private final ConversationTicketService conversationTicketService;

  /**
   * Creates the webhook servlet with default stores.
   */
  public InstagramWebhookServlet() {
    // No-argument form for the servlet container; the second constructor lets other collaborators
    // be passed in.
    this(new InstagramAccountStore(), new ConversationTicketService());
  }

  /**
   * Creates the webhook servlet with explicit collaborators.
   *
   * @param instagramAccountStore account source for webhook ids, verify tokens, and app secrets
   * @param conversationTicketService service that mirrors Instagram messages into help desk tickets
   */
  public InstagramWebhookServlet(@Nonnull InstagramAccountStore instagramAccountStore,
      @Nonnull ConversationTicketService conversationTicketService) {
    this.instagramAccountStore = instagramAccountStore;
    this.conversationTicketService = conversationTicketService;
  }

  /** @return the servlet path specification */
  @Override
  public @Nonnull String getPathSpec() {
    return PATH_SPEC;
  }

  /**
   * Handles Instagram webhook verification and event delivery.
   */
  @Override
  public void service(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp)
      throws ServletException, IOException {
    // The handshake carries no signature, so it is routed off before any body is read.
    if ("GET".equalsIgnoreCase(req.getMethod())) {
      verifyWebhook(req, resp);
      return;
    }
    // Any method other than GET or POST gets 405 with an empty body.
    if (!"POST".equalsIgnoreCase(req.getMethod())) {
      resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    // The body is read once into a string because the same text is both signed and parsed; the
    // HMAC is computed over its UTF-8 bytes.
    String requestJson = IOFunctions.readString(req.getInputStream(), StandardCharsets.UTF_8);
    String instagramAccountId = InstagramUpdate.instagramAccountId(requestJson);
    Optional<InstagramAccount> account = instagramAccountStore.findByInstagramAccountId(instagramAccountId);
    // With an unknown or missing account id, an enabled account is still accepted if its secret
    // validates the signature, and a warning is logged; a known account must validate with its own
    // secret.
    if (account.isEmpty()) {
      account = findAccountBySignature(requestJson, req.getHeader(SIGNATURE_HEADER));
      if (!account.isPresent()) {
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      HelpDeskMessengersServerPlugin.LOGGER.warn("Instagram webhook account id '" + instagramAccountId
          + "' did not match a configured account id. Processing update with the signature-matched account '"
          + account.get().webhookId() + "'.");
    } else if (!isValidSignature(requestJson, req.getHeader(SIGNATURE_HEADER), account.get().appSecret())) {
      resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // Parsing happens only after authentication, and each message is bound to the resolved
    // account.
    List<InboundConversationMessage> messages = InstagramUpdate.parseInboundMessages(requestJson, account.get());
    // One client per request serves command replies, attachment downloads and the ticket service's
    // outbound replies.
    InstagramClient client = new InstagramClient(account.get());
    for (InboundConversationMessage message : messages) {
      try {
        // Commands are checked before normal handling and are never stored as ticket content.
        if (isFinishCommand(message.text())) {
          // The service reports whether a ticket was actually open, which selects the reply text.
          boolean closed = conversationTicketService.closeOpenTicket(message.identity());
          client.sendMessage(new OutboundConversationMessage(message.identity(),
              finishCommandResponseText(closed)));
        } else if (isSupportCommand(message.text())) {
          boolean requested = conversationTicketService.requestHumanSupport(message.identity(),
              account.get().ticketResourceId());
          client.sendMessage(new OutboundConversationMessage(message.identity(),
              supportCommandResponseText(requested)));
        } else {
          InboundConversationMessage inboundMessage = message;
          if (!inboundMessage.attachments().isEmpty()) {
            // Attachments are downloaded only when a plugin with the id "attachments" is loaded;
            // otherwise the message is passed on unchanged and a warning is logged.
            if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
              inboundMessage = client.downloadAttachments(inboundMessage);
            } else {
              HelpDeskMessengersServerPlugin.LOGGER
                  .warn("Instagram attachments ignored because attachments plugin is not loaded.");
            }
          }
          // The account's ticket resource id decides where new tickets go, and the client lets the
          // service send replies back.
          conversationTicketService.handleInboundMessage(inboundMessage, account.get().ticketResourceId(), client);
        }
      } catch (RuntimeException e) {
        // Failures are caught per message, so one bad message is logged and the loop moves on to
        // the rest; IOException can only come from sending a reply.
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Instagram messenger update.", e);
      } catch (IOException e) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not send Instagram messenger command response.", e);
      }
    }
    // Reactions are handled after all messages in the same payload, each failure logged on its
    // own.
    for (InboundConversationReaction reaction : InstagramUpdate.parseInboundReactions(requestJson, account.get())) {
      try {
        conversationTicketService.handleInboundReaction(reaction);
      } catch (RuntimeException e) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply Instagram messenger reaction update.", e);
      }
    }
    // An authenticated request always gets 200 even if individual items failed, since those
    // failures are only logged.
    sendOk(resp);
  }

  /**
   * Both reply helpers run the fixed texts through the plain-text dialect before sending.
   */
  private static @Nonnull String finishCommandResponseText(boolean closed) {
    return MessengerMarkdownRenderer.renderPlainText(closed ? FINISH_COMMAND_RESPONSE : FINISH_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.PLAIN_TEXT);
  }

  private static @Nonnull String supportCommandResponseText(boolean requested) {
    return MessengerMarkdownRenderer.renderPlainText(requested ? SUPPORT_COMMAND_RESPONSE : SUPPORT_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.PLAIN_TEXT);
  }

  /**
   * Tries enabled accounts in the store's order and returns the first whose secret validates; a
   * null header matches none, giving an empty result.
   */
  private @Nonnull Optional<InstagramAccount> findAccountBySignature(
      @Nonnull String requestJson,
      String signatureHeader) {
    return instagramAccountStore.findEnabledAccounts()
        .stream()
        .filter(account -> isValidSignature(requestJson, signatureHeader, account.appSecret()))
        .findFirst();
  }

  /**
   * Fixed body {"ok":true} with a JSON content type.
   */
  private static void sendOk(@Nonnull HttpServletResponse resp) throws IOException {
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("application/json; charset=utf-8");
    resp.getOutputStream().write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Succeeds only when hub.mode is "subscribe", a challenge is present and some account owns the
   * verify token; the challenge is then echoed verbatim as plain text, and every other case gets
   * 403.
   */
  private void verifyWebhook(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws IOException {
    String mode = req.getParameter("hub.mode");
    String verifyToken = req.getParameter("hub.verify_token");
    String challenge = req.getParameter("hub.challenge");
    if ("subscribe".equals(mode)
        && challenge != null
        && !instagramAccountStore.findByVerifyToken(verifyToken).isEmpty()) {
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain; charset=utf-8");
      resp.getOutputStream().write(challenge.getBytes(StandardCharsets.UTF_8));
      return;
    }
    resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * The whole header, prefix included, is compared with MessageDigest.isEqual, whose timing does
   * not depend on where the bytes differ; uppercase hex would not match. If no HMAC is available
   * or the key is rejected, the result is false, so the request gets 403.
   */
  private static boolean isValidSignature(@Nonnull String requestJson, String signatureHeader, @Nonnull String appSecret) {
    if (signatureHeader == null || !signatureHeader.startsWith("sha256=")) {
      return false;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String expected = "sha256=" + hex(mac.doFinal(requestJson.getBytes(StandardCharsets.UTF_8)));
      return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
          signatureHeader.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not verify Instagram webhook signature.", e);
      return false;
    }
  }

  /**
   * Only the first whitespace-separated token counts, case-insensitively: " /FINISH now" matches,
   * "/finishing" does not. Empty text yields [""] and no match.
   */
  private static boolean isFinishCommand(@Nonnull String text) {
    return "/finish".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  private static boolean isSupportCommand(@Nonnull String text) {
    return "/support".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  /**
   * Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a negative number;
   * a 32-byte HMAC gives 64 characters.
   */
  private static @Nonnull String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      hex.append(String.format("%02x", value & 0xff));
    }
    return hex.toString();
  }
}
