package com.inet.helpdesk.plugins.messengers.structure;

/**
 * Provides constants for the account JSON objects stored in
 * {@link MessengersConfigKeys#CHANNEL_ACCOUNTS}.
 */
public interface MessengerAccountSettingsKey {

  /** Flag for an account that was newly created. */
  String NEWLY_CREATED = "newlyCreated";
  /** Provider type of the account. */
  String CHANNEL = "channel";
  /** Whether the account is enabled. */
  String ENABLED = "enabled";
  /** Last validation result. */
  String STATUS = "status";
  /** Localized validation error or label for the last validation. */
  String STATUS_MESSAGE = "statusMessage";
  /**
   * These are the two values written under STATUS, compared as exact case-sensitive strings.
   */
  String STATUS_VALID = "Valid";
  String STATUS_INVALID = "Invalid";

  /** ID of the webhook subscription. */
  String WEBHOOK_ID = "webhookId";

  /** Webhook URL of the account. */
  String WEBHOOK_URL = "webhookUrl";

  /** Resource ID used for tickets of the account. */
  String TICKET_RESOURCE_ID = "ticketResourceId";
}
