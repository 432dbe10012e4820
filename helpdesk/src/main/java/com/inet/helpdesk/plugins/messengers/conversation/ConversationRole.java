package com.inet.helpdesk.plugins.messengers.conversation;

/**
 * Role attached to conversation steps.
 */
public enum ConversationRole {
  USER,
  SUPPORTER,
  AI,
  SYSTEM
}
