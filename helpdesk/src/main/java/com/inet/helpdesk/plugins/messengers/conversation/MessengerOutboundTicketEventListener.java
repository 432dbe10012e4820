/*
 * Forwards supporter and AI replies recorded on messenger tickets to the chat they came from.
 * handleEvent walks the step IDs of each changed messenger ticket, and handleStep claims each step
 * ID once in a static set that all instances share. It keeps only reply and AI-response steps,
 * gathers the step's text and attachments, builds a provider client from the ticket's channel and
 * account fields, and sends the rendered message. After a successful send, the provider's message
 * IDs are written back onto the step. When sending throws, a send-error step is added to the
 * ticket instead.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerReaStepFields;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerTicketFields;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookAccount;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookClient;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramAccount;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramClient;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramAccount;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramClient;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppAccount;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppClient;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.htmlengine.api.markdown.Html2MarkDown;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends supporter replies from messenger tickets back to the originating conversation.
 */
public class MessengerOutboundTicketEventListener implements TicketEventListener
{
  /**
   * Step IDs already claimed for sending, shared by every listener instance and safe for
   * concurrent events. A failed add means the step was seen before, so a step that shows up again
   * in a later event is not sent a second time.
   */
  private static final Set<Integer> SENT_STEP_IDS = ConcurrentHashMap.newKeySet();

  /**
   * One lookup store per supported channel, used only by channelFor to turn the ticket's account
   * ID into a provider account.
   */
  private final TelegramAccountStore telegramAccountStore;
  private final WhatsAppAccountStore whatsAppAccountStore;
  private final InstagramAccountStore instagramAccountStore;
  private final FacebookAccountStore facebookAccountStore;

  /**
   * Creates the listener.
   */
  public MessengerOutboundTicketEventListener(@Nonnull TelegramAccountStore telegramAccountStore)
  {
    // Each shorter constructor delegates to the next longer one and fills every store it lacks
    // with a newly created default store.
    this(telegramAccountStore, new WhatsAppAccountStore());
  }

  /**
   * Creates the listener.
   */
  public MessengerOutboundTicketEventListener(@Nonnull TelegramAccountStore telegramAccountStore,
                                              @Nonnull WhatsAppAccountStore whatsAppAccountStore)
  {
    this(telegramAccountStore, whatsAppAccountStore, new InstagramAccountStore());
  }

  /**
   * Creates the listener.
   */
  public MessengerOutboundTicketEventListener(@Nonnull TelegramAccountStore telegramAccountStore,
                                              @Nonnull WhatsAppAccountStore whatsAppAccountStore,
                                              @Nonnull InstagramAccountStore instagramAccountStore)
  {
    this(telegramAccountStore, whatsAppAccountStore, instagramAccountStore, new FacebookAccountStore());
  }

  /**
   * Creates the listener.
   */
  public MessengerOutboundTicketEventListener(@Nonnull TelegramAccountStore telegramAccountStore,
                                              @Nonnull WhatsAppAccountStore whatsAppAccountStore,
                                              @Nonnull InstagramAccountStore instagramAccountStore,
                                              @Nonnull FacebookAccountStore facebookAccountStore)
  {
    this.telegramAccountStore = telegramAccountStore;
    this.whatsAppAccountStore = whatsAppAccountStore;
    this.instagramAccountStore = instagramAccountStore;
    this.facebookAccountStore = facebookAccountStore;
  }

  @Override
  public void handleEvent(TicketEvent event)
  {
    // All step reads, attachment loads and ticket changes for this event run inside one privileged
    // user account scope, which try-with-resources closes after the last changed ticket.
    try (@SuppressWarnings("unused") UserAccountScope ignored = UserAccountScope.createPrivileged())
    {
      for (ChangedTicketVO changedTicket : event.getChangedTickets())
      {
        handleChangedTicket(changedTicket);
      }
    }
  }

  private void handleChangedTicket(@Nonnull ChangedTicketVO changedTicket)
  {
    TicketVO ticket = changedTicket.getNewTicket();
    // Tickets without a new state, non-messenger tickets and changes without step IDs are ignored,
    // and null entries in the step ID list are skipped below.
    if (ticket == null || !ConversationTicketService.isMessengerTicket(ticket) || changedTicket.getReaStepIDs() == null)
      return;

    for (Integer stepId : changedTicket.getReaStepIDs())
    {
      if (stepId != null)
        handleStep(ticket, stepId);
    }
  }

  private void handleStep(@Nonnull TicketVO ticket, int stepId)
  {
    // The step is claimed before any other check, so a step skipped for having the wrong action or
    // no content is never examined again, even if it is later edited.
    if (!SENT_STEP_IDS.add(stepId))
      return;

    ReaStepVO step = TicketManager.getReaderForSystem().getReaStep(stepId);
    // Only supporter replies (-130) and AI responses (-132) are forwarded. User messages, support
    // requests and the send-error steps written by recordSendFailure stay in the ticket only.
    if (step == null || (step.getActionID() != MessengerTicketActionExtension.MESSENGER_REPLY_ACTION_ID && step.getActionID() != MessengerTicketActionExtension.MESSENGER_AI_RESPONSE_ACTION_ID))
      return;

    ReaStepTextVO text = TicketManager.getReaderForSystem().getReaStepText(stepId);
    // Attachments are loaded before the channel is resolved because a step with no text may still
    // be sent for its attachments alone.
    List<ConversationAttachment> attachments = attachmentsFor(ticket.getID(), stepId);
    if ((text == null || text.isEmpty()) && attachments.isEmpty())
      return;

    Optional<ConversationChannel> channel = channelFor(ticket);
    // Nothing is sent when the channel name is unknown, the account ID is null, or no stored
    // account has that webhook ID.
    if (channel.isEmpty())
      return;

    // AI responses are treated as Markdown source even when they contain no HTML, while plain
    // supporter text is rendered as plain text (see outboundText).
    boolean aiResponse = step.getActionID() == MessengerTicketActionExtension.MESSENGER_AI_RESPONSE_ACTION_ID;
    String plainText = text == null || text.isEmpty() ? "" : outboundText(text, channel.get().getMarkdownDialect(), aiResponse);
    // Text that renders to whitespace only is dropped, so a step whose HTML holds only empty
    // markup and that has no attachments sends nothing.
    if (plainText.isBlank() && attachments.isEmpty())
      return;

    try
    {
      // identityFrom throws IllegalStateException when channel, account or conversation ID is
      // blank. That exception is handled like any other runtime send error below.
      List<String> providerMessageIds = channel.get().sendMessage(new OutboundConversationMessage(identityFrom(ticket), plainText, attachments));
      storeProviderMessageIds(ticket, stepId, providerMessageIds);
    }
    catch (IOException exception)
    {
      // An IOException or a runtime error adds a failure step to the ticket. Provider message IDs
      // are stored only after a successful send.
      recordSendFailure(ticket, exception);
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not send messenger reply for ticket " + ticket.getID() + ".", exception);
    }
    catch (RuntimeException exception)
    {
      // Runtime errors are wrapped so recordSendFailure takes one exception type. The wrapper's
      // message is the cause's toString, so the failure step names the exception class along with
      // its message.
      recordSendFailure(ticket, new IOException(exception));
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not send messenger reply for ticket " + ticket.getID() + ".", exception);
    }
  }

  /**
   * Writes the provider's IDs for the sent messages into the step's PROVIDER_MESSAGE_IDS field,
   * using one manipulation of the existing ticket.
   */
  private static void storeProviderMessageIds(@Nonnull TicketVO ticket,
                                              int stepId,
                                              @Nonnull List<String> providerMessageIds)
  {
    String encodedIds = ConversationTicketService.encodeProviderMessageIds(providerMessageIds);
    // A blank encoding leaves the step unchanged, and no manipulation is started.
    if (encodedIds.isBlank())
      return;

    try
    {
      TicketManager.getManipulator().performManipulation(model ->
                                                           model.changeExistingTicket(ticket.getID())
                                                                .changeReaStep(stepId)
                                                                .getChangedFields()
                                                                .put(MessengerReaStepFields.PROVIDER_MESSAGE_IDS, encodedIds));
    }
    catch (RuntimeException exception)
    {
      // A storage failure is only logged. The message has already been delivered, so no failure
      // step is added.
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not store messenger provider message id for ReaStep " + stepId + ".", exception);
    }
  }

  /**
   * Adds a step with the send-error action to the ticket, whose text names the ticket's channel
   * field and the failure reason.
   */
  private static void recordSendFailure(@Nonnull TicketVO ticket, @Nonnull IOException exception)
  {
    ActionVO errorAction = ActionManager.getInstance().get(MessengerTicketActionExtension.MESSENGER_SEND_ERROR_ACTION_ID);
    // Without an active send-error action nothing is written to the ticket and only an error is
    // logged.
    if (errorAction == null || errorAction.isDeleted())
    {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not record messenger send failure for ticket " + ticket.getID() + " because error action is missing.");
      return;
    }

    String reason = exception.getMessage();
    // An exception without a usable message falls back to its simple class name. For example, a
    // bare IOException on a telegram ticket gives "Messenger reply delivery failed (telegram):
    // IOException".
    if (reason == null || reason.isBlank())
      reason = exception.getClass().getSimpleName();
    ReaStepTextVO text = ReaStepTextVO.of("Messenger reply delivery failed (" + ticket.getValue(MessengerTicketFields.CHANNEL) + "): " + reason, false);
    try
    {
      TicketManager.getManipulator().applyAction(ticket.getID(), new MutableReaStepData(), text, errorAction, null);
    }
    catch (RuntimeException applyException)
    {
      // A failure to write the step is logged and not rethrown, so it does not escape handleStep's
      // catch block and the remaining steps of the event are still processed.
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not write messenger send failure step for ticket " + ticket.getID() + ".", applyException);
    }
  }

  /**
   * Maps the ticket's channel field to a provider client built from the account whose webhook ID
   * equals the ticket's account ID. Channel names must match exactly in lower case, and a null
   * account ID or any other channel gives an empty result.
   */
  private @Nonnull Optional<ConversationChannel> channelFor(@Nonnull TicketVO ticket)
  {
    String channel = ticket.getValue(MessengerTicketFields.CHANNEL);
    String accountId = ticket.getValue(MessengerTicketFields.ACCOUNT_ID);
    if ("telegram".equals(channel) && accountId != null)
    {
      Optional<TelegramAccount> account = telegramAccountStore.findByWebhookId(accountId);
      return account.map(TelegramClient::new);
    }
    if ("whatsapp".equals(channel) && accountId != null)
    {
      Optional<WhatsAppAccount> account = whatsAppAccountStore.findByWebhookId(accountId);
      return account.map(WhatsAppClient::new);
    }
    if ("instagram".equals(channel) && accountId != null)
    {
      Optional<InstagramAccount> account = instagramAccountStore.findByWebhookId(accountId);
      return account.map(InstagramClient::new);
    }
    if ("facebook".equals(channel) && accountId != null)
    {
      Optional<FacebookAccount> account = facebookAccountStore.findByWebhookId(accountId);
      return account.map(FacebookClient::new);
    }
    return Optional.empty();
  }

  /**
   * Loads every attachment of the ticket and keeps those recorded on the given step, sorted by
   * file name so the files go out in a stable order.
   */
  private static @Nonnull List<ConversationAttachment> attachmentsFor(int ticketId, int stepId)
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Without the attachments plugin, a reply carries its text only.
    if (!spm.isPluginLoaded("attachments"))
      return List.of();

    AttachmentService attachmentService = spm.getSingleInstance(AttachmentService.class);
    try
    {
      Map<AttachmentRow, AttachmentFileRow> attachmentData = attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, List.of(ticketId));
      List<ConversationAttachment> attachments = new ArrayList<>();
      attachmentData.entrySet().stream()
                    .filter(entry -> entry.getKey().getStepId() == stepId)
                    .sorted(Comparator.comparing(entry -> entry.getKey().getFileName()))
                    .forEach(entry -> addAttachment(attachments, entry.getKey(), entry.getValue()));
      return attachments;
    }
    catch (SQLException exception)
    {
      // A database error drops all attachments but still lets the text be sent.
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not load messenger reply attachments for ticket " + ticketId + ".", exception);
      return List.of();
    }
  }

  /**
   * Wraps one stored attachment as a ConversationAttachment whose content is read from the
   * attachment file only when a provider asks for the stream.
   */
  private static void addAttachment(@Nonnull List<ConversationAttachment> attachments,
                                    @Nonnull AttachmentRow row,
                                    @Nonnull AttachmentFileRow fileRow)
  {
    PersistenceEntry file = AppDataLocation.getAttachmentFile(fileRow.getFilePath());
    // A file missing from storage is skipped with a warning so the rest of the reply is still
    // sent.
    if (file == null || !file.exists())
    {
      HelpDeskMessengersServerPlugin.LOGGER.warn("Skipping missing messenger reply attachment '" + row.getFileName() + "'.");
      return;
    }

    // The content type comes from the file name via TelegramClient.contentType, and this helper is
    // used for every channel, not just Telegram.
    String contentType = TelegramClient.contentType(row.getFileName(), null);
    LargeContent.InputStreamProvider provider = new LargeContent.InputStreamProvider()
    {
      public long getSize()
      {
        // Reports the length stored in the attachment row, not a size measured from the file.
        return row.getFileLength();
      }

      @Override
      public InputStream getStream()
      {
        return file.getInputStream();
      }
    };
    attachments.add(new ConversationAttachment(row.getFileName(), row.getFileLength(), contentType, kind(row, contentType), provider));
  }

  /**
   * Embedded attachments and any image/ content type are sent as photos, so a file of type
   * image/png becomes a PHOTO. Anything else, such as application/pdf, is sent as a DOCUMENT.
   */
  private static ConversationAttachment.Kind kind(@Nonnull AttachmentRow row, @Nonnull String contentType)
  {
    if (row.isEmbedded() || contentType.startsWith("image/"))
      return ConversationAttachment.Kind.PHOTO;
    return ConversationAttachment.Kind.DOCUMENT;
  }

  /**
   * Builds the conversation address from the ticket's messenger fields. Channel, account and
   * conversation ID are mandatory, the display name defaults to an empty string, and the user name
   * is passed through even when null.
   */
  private static @Nonnull ConversationIdentity identityFrom(@Nonnull TicketVO ticket)
  {
    return new ConversationIdentity(
      require(ticket.getValue(MessengerTicketFields.CHANNEL), "messenger channel"),
      require(ticket.getValue(MessengerTicketFields.ACCOUNT_ID), "messenger account"),
      require(ticket.getValue(MessengerTicketFields.CONVERSATION_ID), "messenger conversation"),
      nullToBlank(ticket.getValue(MessengerTicketFields.USER_DISPLAY_NAME)),
      ticket.getValue(MessengerTicketFields.USER_NAME));
  }

  /**
   * Turns step text into the channel's Markdown dialect. Non-HTML text is rendered as Markdown
   * when markdownInput is set and as plain text otherwise, while HTML is first converted to
   * Markdown and then rendered.
   */
  private static @Nonnull String outboundText(@Nonnull ReaStepTextVO text,
                                              @Nonnull MessengerMarkdownDialect dialect,
                                              boolean markdownInput)
  {
    if (!text.hasHtmlContent())
    {
      if (markdownInput)
      {
        try
        {
          return MessengerMarkdownRenderer.renderMarkdown(text.getText(), dialect).trim();
        }
        catch (RuntimeException exception)
        {
          // If Markdown rendering fails, control falls through to the plain-text rendering of the
          // same text.
          HelpDeskMessengersServerPlugin.LOGGER.warn("Could not convert messenger reply Markdown.", exception);
        }
      }
      // This result is not trimmed here, but handleStep's isBlank check still drops
      // whitespace-only output.
      return MessengerMarkdownRenderer.renderPlainText(text.getText(), dialect);
    }
    try
    {
      String markdown = new Html2MarkDown().convert(text.getText()).trim();
      return MessengerMarkdownRenderer.renderMarkdown(markdown, dialect).trim();
    }
    catch (RuntimeException exception)
    {
      // If the HTML conversion fails, line breaks and paragraph ends become newlines and the
      // remaining tags are stripped. For example, "<p>a&nbsp;b</p><p>c</p>" becomes "a b\nc".
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not convert messenger reply HTML to markdown.", exception);
      // "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;" and not as "<".
      String plainText = text.getText()
                            .replaceAll("(?is)<br\\s*/?>", "\n")
                            .replaceAll("(?is)</p\\s*>", "\n")
                            .replaceAll("(?is)<[^>]+>", "")
                            .replace("&nbsp;", " ")
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&amp;", "&")
                            .trim();
      return MessengerMarkdownRenderer.renderPlainText(plainText, dialect).trim();
    }
  }

  /**
   * Rejects null or blank values with an IllegalStateException, which handleStep records as a send
   * failure.
   */
  private static @Nonnull String require(@Nullable String value, @Nonnull String label)
  {
    if (value == null || value.isBlank())
      throw new IllegalStateException("Missing " + label + ".");
    return value;
  }

  private static @Nonnull String nullToBlank(@Nullable String value)
  {
    return value == null ? "" : value;
  }
}
