/*
 * Pairs the text of one ticket step with the role of its author, so conversation listings can tell
 * user, supporter and agent messages apart.
 */
package com.inet.helpdesk.plugins.livesupport.server.webapi;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import javax.annotation.Nonnull;

public final class ConversationStepWithRole
{
  @Nonnull
  private final ReaStepTextVO text;

  @Nonnull
  private final ConversationRole role;

  private ConversationStepWithRole( @Nonnull ReaStepTextVO text, @Nonnull ConversationRole role )
  {
    this.text = text;
    this.role = role;
  }

  /**
   * Only way to build an instance, because the constructor is private; both values are annotated
   * non-null and stay fixed after construction.
   */
  public static @Nonnull ConversationStepWithRole of( @Nonnull ReaStepTextVO text, @Nonnull ConversationRole role )
  {
    return new ConversationStepWithRole( text, role );
  }

  public @Nonnull ReaStepTextVO getText()
  {
    return text;
  }

  public @Nonnull ConversationRole getRole()
  {
    return role;
  }
}
