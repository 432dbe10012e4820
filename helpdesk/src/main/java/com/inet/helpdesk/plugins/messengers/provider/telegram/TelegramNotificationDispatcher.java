/*
 * Delivers HelpDesk notifications to users through a Telegram bot. dispatchNotification resolves
 * the recipient's stored Telegram user id and picks the first enabled bot account from the account
 * store. It builds a MarkdownV2 text and hands it to sendTelegramTo, which queues the actual send
 * as a task on an event dispatcher instead of sending inline. The text joins title, message, an
 * absolute target URL, the application title and the server URL, each rendered for Telegram
 * MarkdownV2 and separated by blank lines. The server URL falls back from configuration to the
 * start property UrlString and then to the local host name.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownDialect;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownRenderer;
import com.inet.helpdesk.plugins.messengers.conversation.OutboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.user.MessengerUserFields;
import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationDispatcher;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends notifications to users connected to the HelpDesk Telegram bot.
 */
public class TelegramNotificationDispatcher implements NotificationDispatcher {

  /** Extension name. */
  public static final String EXTENSION_NAME = "notificationdispatcher.telegram";

  /**
   * Read anew on every getServerUrl call, so configuration changes apply to the next notification
   * without rebuilding the dispatcher.
   */
  private static final ConfigValue<String> SERVER_URL = new ConfigValue<>(ConfigKey.SERVER_URL);
  /**
   * One dialect is used for every block, so the escaping of title and body text matches the bold
   * markers added around the title.
   */
  private static final MessengerMarkdownDialect NOTIFICATION_MARKDOWN =
      MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2;

  /**
   * Runs the queued send tasks; this instance is registered as its listener in the constructor.
   */
  private final EventDispatcher<TelegramNotificationDispatcher> eventDispatcher;
  private final TelegramAccountStore accountStore;

  /**
   * Creates the dispatcher with the default account store.
   */
  public TelegramNotificationDispatcher() {
    this(new TelegramAccountStore());
  }

  /**
   * Package-visible so another account store can be supplied; the public constructor delegates
   * here with a default store.
   */
  TelegramNotificationDispatcher(@Nonnull TelegramAccountStore accountStore) {
    this.accountStore = accountStore;
    this.eventDispatcher = new EventDispatcher<>(false, false);
    this.eventDispatcher.registerListener(this);
  }

  @Nonnull
  @Override
  public String getExtensionName() {
    return EXTENSION_NAME;
  }

  @Override
  public String getDisplayName() {
    return HelpDeskMessengersServerPlugin.MSG.getMsg("notificationdispatcher.telegram");
  }

  @Override
  public boolean isAvailable() {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // Only checks that the current user has a non-blank Telegram id; whether any bot account is
    // enabled is not checked here.
    return userAccount != null && !getTelegramUserId(userAccount).isBlank();
  }

  @Override
  public void dispatchNotification(GUID userId, Notification notification, boolean fromGenerator) {
    UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
    if (userAccount == null) {
      return;
    }

    String telegramUserId = getTelegramUserId(userAccount);
    if (telegramUserId.isBlank()) {
      return;
    }

    // With no enabled account the notification is dropped silently; with several, only the first
    // one in the store's order is used.
    List<TelegramAccount> accounts = accountStore.findEnabledAccounts();
    if (accounts.isEmpty()) {
      return;
    }

    TelegramAccount account = accounts.get(0);
    sendTelegramTo(account, userAccount.getDisplayName(), telegramUserId, createNotificationText(notification));
  }

  /**
   * Sends one notification message to one Telegram chat asynchronously.
   */
  protected void sendTelegramTo(@Nonnull TelegramAccount account,
                                @Nonnull String displayName,
                                @Nonnull String telegramUserId,
                                @Nonnull String message) {
    // The send runs inside the dispatched task, so an IOException is logged there and never
    // reaches the caller of dispatchNotification.
    eventDispatcher.dispatchEvent(() -> {
      try {
        ConversationIdentity identity = new ConversationIdentity(
            "telegram",
            account.webhookId(),
            telegramUserId,
            displayName,
            null);
        // A fresh client is created for each message through the overridable factory below.
        createTelegramClient(account).sendMessage(new OutboundConversationMessage(identity, message));
      } catch (IOException e) {
        LogManager.getApplicationLogger().error("Could not send Telegram notification.", e);
      }
    });
  }

  /**
   * Subclasses can override this to supply a different client for an account.
   */
  protected @Nonnull TelegramClient createTelegramClient(@Nonnull TelegramAccount account) {
    return new TelegramClient(account);
  }

  protected @Nonnull String createNotificationText(@Nonnull Notification notification) {
    StringBuilder text = new StringBuilder();
    appendBoldTitleBlock(text, notification.getTitle());
    appendEscapedTextBlock(text, notification.getMessage());
    appendEscapedTextBlock(text, createTargetUrl(notification.getTargetUrl()));
    appendEscapedTextBlock(text, getApplicationTitle());
    appendEscapedTextBlock(text, getServerUrl());
    return text.toString().trim();
  }

  private static void appendBoldTitleBlock(@Nonnull StringBuilder text, @Nullable String value) {
    if (StringFunctions.isEmpty(value)) {
      return;
    }
    // The separator goes only between blocks, so a missing title does not leave leading blank
    // lines.
    if (text.length() > 0) {
      text.append("\r\n\r\n");
    }
    // The title is rendered as plain text for the dialect first, then wrapped in raw asterisks,
    // which mark bold in MarkdownV2.
    text.append('*').append(MessengerMarkdownRenderer.renderPlainText(value, NOTIFICATION_MARKDOWN)).append('*');
  }

  private static void appendEscapedTextBlock(@Nonnull StringBuilder text, @Nullable String value) {
    if (StringFunctions.isEmpty(value)) {
      return;
    }
    if (text.length() > 0) {
      text.append("\r\n\r\n");
    }
    text.append(MessengerMarkdownRenderer.renderPlainText(value, NOTIFICATION_MARKDOWN));
  }

  private static @Nonnull String getTelegramUserId(@Nonnull UserAccount userAccount) {
    // The stored field value is validated against the user's id; a null result becomes "" so
    // callers only need an isBlank test.
    String value = MessengerUserFields.TELEGRAM_USER_ID.getValidOrDefaultValue(
        userAccount.getValue(MessengerUserFields.TELEGRAM_USER_ID), userAccount.getID());
    return value == null ? "" : value.trim();
  }

  private static @Nullable String createTargetUrl(@Nullable String targetUrl) {
    if (StringFunctions.isEmpty(targetUrl)) {
      return null;
    }
    if (targetUrl.toLowerCase().startsWith("http://") || targetUrl.toLowerCase().startsWith("https://")) {
      return targetUrl;
    }

    String serverUrl = getServerUrl();
    // Without any server URL a relative target is returned as is.
    if (StringFunctions.isEmpty(serverUrl)) {
      return targetUrl;
    }
    if (serverUrl.endsWith("/")) {
      return serverUrl + targetUrl;
    }
    return serverUrl + "/" + targetUrl;
  }

  /**
   * The fallback order is configured server URL, then the start property UrlString, then the local
   * host name; a null at the end becomes "".
   */
  private static @Nonnull String getServerUrl() {
    String value = SERVER_URL.get();
    if (StringFunctions.isEmpty(value)) {
      Properties properties = ServerPluginManager.getInstance().getStartProperties();
      value = properties.getProperty("UrlString");
      if (StringFunctions.isEmpty(value)) {
        value = NetworkFunctions.getLocalHostName();
      }
    }
    return value == null ? "" : value;
  }

  private static @Nonnull String getApplicationTitle() {
    try {
      ApplicationDescription applicationDescription =
          ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
      // Any RuntimeException while looking up the title yields "", which appendEscapedTextBlock
      // then skips.
      return applicationDescription.getRemoteGuiInformation().getTitle();
    } catch (RuntimeException e) {
      return "";
    }
  }
}
