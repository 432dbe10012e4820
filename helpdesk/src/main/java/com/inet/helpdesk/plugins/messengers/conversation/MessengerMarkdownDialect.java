package com.inet.helpdesk.plugins.messengers.conversation;

/** Markdown flavor supported by a messenger provider. */
public enum MessengerMarkdownDialect {
  /** Telegram MarkdownV2. */
  TELEGRAM_MARKDOWN_V2,
  /** WhatsApp formatting syntax. */
  WHATSAPP,
  /** Strip markup and keep readable text. */
  PLAIN_TEXT
}
