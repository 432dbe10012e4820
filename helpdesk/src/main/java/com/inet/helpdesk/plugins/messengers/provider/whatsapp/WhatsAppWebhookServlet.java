/*
 * HTTP endpoint for WhatsApp webhooks. GET requests run subscription verification and echo the
 * challenge when the verify token matches a stored account; any method other than GET and POST
 * gets 405. A POST body is read once, its account is resolved by phone number id, and its
 * HMAC-SHA256 signature is checked against that account's app secret before anything is processed.
 * Messages are then handled one by one: "/finish" and "/support" commands are answered directly,
 * and other messages are handed to the ticket service after any attachment download. Reactions
 * follow after all messages, and a request that reaches processing ends with 200 and a small JSON
 * body.
 */
package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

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
 * Receives WhatsApp Cloud API webhooks and maps them to conversation tickets.
 */
@InternalApi
public class WhatsAppWebhookServlet extends HttpServlet implements PluginServlet {

  public static final String PATH_SPEC = "/hooks/messenger/whatsapp";

  /**
   * Header value is "sha256=" followed by the lowercase hex HMAC of the raw body, as
   * isValidSignature rebuilds it.
   */
  private static final String SIGNATURE_HEADER = "X-Hub-Signature-256";
  private static final String FINISH_COMMAND_RESPONSE =
      "Ticket closed. To contact us again, just write another message.";
  private static final String FINISH_COMMAND_NO_TICKET_RESPONSE =
      "There is no open ticket right now. To contact us, just write another message.";
  private static final String SUPPORT_COMMAND_RESPONSE =
      "A human supporter will take over the ticket.";
  private static final String SUPPORT_COMMAND_NO_TICKET_RESPONSE =
      "There is no open ticket right now. To contact us, just write another message.";

  /**
   * Both dependencies are final and shared by every request this servlet instance handles.
   */
  private final WhatsAppAccountStore whatsAppAccountStore;
  private final ConversationTicketService conversationTicketService;

  /**
   * Creates the servlet with default help desk services.
   */
  public WhatsAppWebhookServlet() {
    // The no-argument constructor builds new default store and service instances.
    this(new WhatsAppAccountStore(), new ConversationTicketService());
  }

  /**
   * Creates the servlet with explicit dependencies.
   *
   * @param whatsAppAccountStore account store
   * @param conversationTicketService ticket service
   */
  public WhatsAppWebhookServlet(
      @Nonnull WhatsAppAccountStore whatsAppAccountStore,
      @Nonnull ConversationTicketService conversationTicketService
  ) {
    this.whatsAppAccountStore = whatsAppAccountStore;
    this.conversationTicketService = conversationTicketService;
  }

  @Override
  @Nonnull
  public String getPathSpec() {
    return PATH_SPEC;
  }

  @Override
  public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
      throws ServletException,
      IOException {
    if ("GET".equalsIgnoreCase(request.getMethod())) {
      verifyWebhook(request, response);
      return;
    }
    if (!"POST".equalsIgnoreCase(request.getMethod())) {
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    // The body is read once as UTF-8; the same string is used for the signature check and for both
    // parse passes.
    String requestJson = IOFunctions.readString(request.getInputStream(), StandardCharsets.UTF_8);
    String phoneNumberId = WhatsAppUpdate.phoneNumberId(requestJson);
    // phoneNumberId is null when the body cannot be parsed or carries no id.
    Optional<WhatsAppAccount> account = whatsAppAccountStore.findByPhoneNumberId(phoneNumberId);
    if (account.isEmpty()) {
      // An unknown phone number is answered with 200 only if the signature matches some enabled
      // account's secret; otherwise the request gets 403 and nothing is parsed.
      if (findAccountBySignature(requestJson, request.getHeader(SIGNATURE_HEADER)).isPresent()) {
        HelpDeskMessengersServerPlugin.LOGGER.warn(
            "WhatsApp webhook update ignored because phone_number_id '" + phoneNumberId
                + "' is not configured. This is expected for Meta dashboard sample data."
        );
        sendOk(response);
        return;
      }
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // The signature is checked only against the secret of the account matched by phone number id.
    if (!isValidSignature(requestJson, request.getHeader(SIGNATURE_HEADER), account.get().appSecret())) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    List<InboundConversationMessage> messages = WhatsAppUpdate.parseInboundMessages(requestJson, account.get());
    WhatsAppClient client = new WhatsAppClient(account.get());
    for (InboundConversationMessage message : messages) {
      try {
        // Commands are recognised by the first word of the text, case-insensitively, so "/Finish
        // now" closes the ticket.
        if (isFinishCommand(message.text())) {
          // The reply text depends on whether an open ticket was actually closed.
          boolean closed = conversationTicketService.closeOpenTicket(message.identity());
          client.sendMessage(new OutboundConversationMessage(
              message.identity(),
              finishCommandResponseText(closed)
          ));
        } else if (isSupportCommand(message.text())) {
          boolean requested = conversationTicketService.requestHumanSupport(
              message.identity(),
              account.get().ticketResourceId()
          );
          client.sendMessage(new OutboundConversationMessage(
              message.identity(),
              supportCommandResponseText(requested)
          ));
        } else {
          InboundConversationMessage inboundMessage = message;
          if (!inboundMessage.attachments().isEmpty()) {
            // Without the attachments plugin, the message is passed on unchanged with its
            // attachment entries not downloaded.
            if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
              inboundMessage = client.downloadAttachments(inboundMessage);
            } else {
              HelpDeskMessengersServerPlugin.LOGGER.warn(
                  "WhatsApp attachments ignored because attachments plugin is not loaded."
              );
            }
          }
          conversationTicketService.handleInboundMessage(
              inboundMessage,
              account.get().ticketResourceId(),
              client
          );
        }
      } catch (RuntimeException e) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply WhatsApp messenger update.", e);
      } catch (IOException e) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not send WhatsApp messenger command response.", e);
      }
    }
    // Reactions are parsed in a second pass over the same body and applied only after every
    // message has been handled.
    for (InboundConversationReaction reaction : WhatsAppUpdate.parseInboundReactions(requestJson, account.get())) {
      try {
        conversationTicketService.handleInboundReaction(reaction);
      } catch (RuntimeException e) {
        HelpDeskMessengersServerPlugin.LOGGER.error("Could not apply WhatsApp messenger reaction update.", e);
      }
    }
    // The response is 200 even when individual messages or reactions failed; those failures are
    // only logged.
    sendOk(response);
  }

  @Nonnull
  private static String finishCommandResponseText(boolean closed) {
    // The fixed reply text is rendered for the WhatsApp markdown dialect before sending.
    return MessengerMarkdownRenderer.renderPlainText(
        closed ? FINISH_COMMAND_RESPONSE : FINISH_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.WHATSAPP
    );
  }

  @Nonnull
  private static String supportCommandResponseText(boolean requested) {
    return MessengerMarkdownRenderer.renderPlainText(
        requested ? SUPPORT_COMMAND_RESPONSE : SUPPORT_COMMAND_NO_TICKET_RESPONSE,
        MessengerMarkdownDialect.WHATSAPP
    );
  }

  @Nonnull
  private Optional<WhatsAppAccount> findAccountBySignature(@Nonnull String requestJson, String signatureHeader) {
    // Each enabled account's secret is tried in turn and the first one that matches wins, so the
    // cost grows with the number of accounts.
    return whatsAppAccountStore.findEnabledAccounts()
        .stream()
        .filter(account -> isValidSignature(requestJson, signatureHeader, account.appSecret()))
        .findFirst();
  }

  private static void sendOk(@Nonnull HttpServletResponse response) throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json; charset=utf-8");
    response.getOutputStream().write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
  }

  private void verifyWebhook(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
      throws IOException {
    String mode = request.getParameter("hub.mode");
    String verifyToken = request.getParameter("hub.verify_token");
    String challenge = request.getParameter("hub.challenge");
    // All three conditions are needed: mode "subscribe", a challenge present, and at least one
    // account found for the given verify token; otherwise the response is 403.
    if ("subscribe".equals(mode)
        && challenge != null
        && !whatsAppAccountStore.findByVerifyToken(verifyToken).isEmpty()) {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/plain; charset=utf-8");
      response.getOutputStream().write(challenge.getBytes(StandardCharsets.UTF_8));
      return;
    }
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

  private static boolean isValidSignature(
      @Nonnull String requestJson,
      String signatureHeader,
      @Nonnull String appSecret
  ) {
    // A missing header, or one without the "sha256=" prefix, fails before any HMAC is computed.
    if (signatureHeader == null || !signatureHeader.startsWith("sha256=")) {
      return false;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      // The expected value uses lowercase hex, so a header with uppercase hex digits does not
      // match.
      String expected = "sha256=" + hex(mac.doFinal(requestJson.getBytes(StandardCharsets.UTF_8)));
      // MessageDigest.isEqual compares the whole arrays instead of stopping at the first differing
      // byte.
      return MessageDigest.isEqual(
          expected.getBytes(StandardCharsets.UTF_8),
          signatureHeader.getBytes(StandardCharsets.UTF_8)
      );
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not verify WhatsApp webhook signature.", e);
      return false;
    }
  }

  private static boolean isFinishCommand(@Nonnull String text) {
    // The text is stripped and then split once on whitespace; for example "  /FINISH please "
    // gives "/FINISH", which matches, while empty text gives "", which does not.
    return "/finish".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  private static boolean isSupportCommand(@Nonnull String text) {
    return "/support".equalsIgnoreCase(text.strip().split("\\s+", 2)[0]);
  }

  @Nonnull
  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. byte -1
      // becomes "ff".
      hex.append(String.format("%02x", value & 0xFF));
    }
    return hex.toString();
  }
}
