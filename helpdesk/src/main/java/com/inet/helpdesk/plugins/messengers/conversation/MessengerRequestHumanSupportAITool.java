/*
 * Provides a parameterless AI tool that a messenger user can trigger to ask for a human supporter.
 * Calling it sets the AtomicBoolean passed in by its creator and returns a fixed confirmation text
 * for the model. The tool changes nothing else, so the shared flag is the only trace the call
 * leaves.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool requesting human support for a messenger ticket.
 *
 */
public class MessengerRequestHumanSupportAITool implements AITool
{
  private final AtomicBoolean whenCalled;

  /**
   * Creates the tool.
   *
   * @param whenCalled flag that is set when the tool is called
   */
  public MessengerRequestHumanSupportAITool(@Nonnull AtomicBoolean whenCalled)
  {
    this.whenCalled = whenCalled;
  }

  @Override
  public @Nullable Object call(@Nonnull Map<String, Object> arguments) throws AIToolException
  {
    // The flag is only set, never reset, so repeated calls leave it true and any reset is up to
    // the flag's owner.
    whenCalled.set(true);
    return "A human supporter will take over the ticket.";
  }

  @Override
  public @Nonnull String getDescription()
  {
    return "A tool that allows the user to request the presence of a human supporter.";
  }

  @Override
  public @Nonnull String getName()
  {
    return "human_messenger_support_requested";
  }

  @Override
  public @Nonnull List<ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  @Override
  public @Nonnull List<ParameterDescription> getRequiredParameters()
  {
    return List.of();
  }
}
