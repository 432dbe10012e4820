package com.inet.helpdesk.plugins.messengers.conversation;

import javax.annotation.Nullable;

/**
 * Thread-local holder for the current inbound messenger conversation identity.
 */
public final class MessengerConversationContext {

  /**
   * A value stays on its thread until clear is called. On pooled threads, a missing clear leaves
   * the identity visible to later work on that thread.
   */
  private static final ThreadLocal<ConversationIdentity> CURRENT = new ThreadLocal<>();

  /**
   * Sets the current conversation context for this thread.
   *
   * @param identity provider/channel/external id of the current conversation alias
   */
  public static void set(ConversationIdentity identity) {
    CURRENT.set(identity);
  }

  /**
   * Clears the context for the current thread.
   */
  public static void clear() {
    // remove drops this thread's entry instead of keeping a null value.
    CURRENT.remove();
  }

  /**
   * Returns the current conversation identity for this thread.
   *
   * @return identity or null when no conversation context exists
   */
  public static @Nullable ConversationIdentity get() {
    return CURRENT.get();
  }

  private MessengerConversationContext() {}
}
