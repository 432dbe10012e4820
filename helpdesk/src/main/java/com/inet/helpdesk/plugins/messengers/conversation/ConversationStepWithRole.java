/*
 * Immutable holder pairing a ticket step's text value with a ConversationRole, created only
 * through the of factory.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import javax.annotation.Nonnull;

/**
 * Keeps the role information together with a text step.
 */
public final class ConversationStepWithRole {

  @Nonnull
  private final ReaStepTextVO text;
  @Nonnull
  private final ConversationRole role;

  /**
   * Private, so every instance comes from of.
   */
  private ConversationStepWithRole(@Nonnull ReaStepTextVO text, @Nonnull ConversationRole role) {
    this.text = text;
    this.role = role;
  }

  @Nonnull
  public static ConversationStepWithRole of(@Nonnull ReaStepTextVO text, @Nonnull ConversationRole role) {
    return new ConversationStepWithRole(text, role);
  }

  @Nonnull
  public ReaStepTextVO getText() {
    return text;
  }

  @Nonnull
  public ConversationRole getRole() {
    return role;
  }
}
