/*
 * Collects the ConfigKey constants of the messengers plugin, each with its key name, default text
 * and value type; the private constructor keeps the class from being instantiated.
 */
package com.inet.helpdesk.plugins.messengers.structure;

import com.inet.config.ConfigKey;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds the configuration keys of the messengers plugin.
 */
public final class MessengersConfigKeys {

  private MessengersConfigKeys() {
    // constants only
  }

  /**
   * Accounts are kept as a single JSON array string, empty by default; the names of the entries
   * inside it are in MessengerAccountSettingsKey.
   */
  @Nonnull
  public static final ConfigKey CHANNEL_ACCOUNTS = new ConfigKey("messengers.channel.accounts", "[]", String.class);

  @Nonnull
  public static final ConfigKey CREATE_UNKNOWN_USERS = new ConfigKey("messengers.createUnknownUsers", "true", Boolean.class);

  /**
   * Token embedded in the default auto-reply text below.
   */
  @Nonnull
  public static final String SENDER_EMAIL_ADDRESS_PLACEHOLDER = "<senderemailaddress>";

  @Nonnull
  public static final ConfigKey AUTO_REPLY_TEXT = new ConfigKey("messengers.ticket.autoReplyText",
                                                                "Thank you for your message. A new support ticket has been created. "
                                                                + "You can also contact us via email at "
                                                                + SENDER_EMAIL_ADDRESS_PLACEHOLDER + ".", String.class);

  // ---- AI provider settings ----

  @Nonnull
  public static final ConfigKey AI_MESSENGERS_ACTIVE = new ConfigKey("ai.messengers.active", "true", Boolean.class);

  /**
   * The settings page shows an empty value as the default provider entry.
   */
  @Nonnull
  public static final ConfigKey AI_MESSENGERS_MANUAL_PROVIDER = new ConfigKey("ai.messengers.manualprovider", "", String.class);

  /**
   * No default resource; the settings page shows a missing or unlisted GUID as the do-not-dispatch
   * entry.
   */
  @Nonnull
  public static final ConfigKey AI_MESSENGERS_RESOURCE = new ConfigKey("ai.messengers.resource", null, GUID.class);

  /**
   * Default context size of 5, stored as an Integer.
   */
  @Nonnull
  public static final ConfigKey AI_MESSENGERS_CONTEXT_SIZE = new ConfigKey("ai.messengers.contextSize", "5", Integer.class);

  /**
   * The default matches the first of the four publish levels offered on the settings page.
   */
  @Nonnull
  public static final ConfigKey AI_MESSENGERS_KB_MIN_PUBLISH_STATE = new ConfigKey("ai.messengers.knowledgebaseMinPublishState", "ALL", String.class);

  @Nonnull
  public static final ConfigKey AI_MESSENGERS_EXTRA_INSTRUCTIONS = new ConfigKey("ai.messengers.extra.instructions",
    "Prefer answers from configured information source context over your own knowledge whenever possible.",
                                                                                 String.class);

  /**
   * Holds the selected information source names as a JSON list that
   * MessengerAIStructureProvider.save writes; until a selection is stored, the knowledge base
   * source is preselected.
   */
  @Nonnull
  public static final ConfigKey AI_MESSENGERS_INFORMATION_SOURCES = new ConfigKey("ai.messengers.informationSources",
                                                                                  "[]",
                                                                                  List.class);
}
