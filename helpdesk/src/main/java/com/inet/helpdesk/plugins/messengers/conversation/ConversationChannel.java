/*
 * Contract for sending outbound messages through one messenger channel, which reports its id and
 * markdown dialect.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Outbound side of a conversation channel.
 */
public interface ConversationChannel {

  @Nonnull
  String getChannelId();

  @Nonnull
  default MessengerMarkdownDialect getMarkdownDialect() {
    return MessengerMarkdownDialect.PLAIN_TEXT;
  }

  @Nonnull
  List<String> sendMessage(@Nonnull OutboundConversationMessage message) throws IOException;
}
