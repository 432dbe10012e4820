package com.inet.helpdesk.plugins.livesupport.utils;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * With this tool the LLM can trigger the retrieval of a human live supporter.
 */
public class LiveSupportRequestHumanSupportAITool implements AITool {

  /**
   * The caller owns this flag. The tool only ever sets it to true and never resets it.
   */
  private final AtomicBoolean whenCalled;

  /**
   * Create a new instance.
   *
   * @param whenCalled variable that indicates whether the tool was called
   */
  public LiveSupportRequestHumanSupportAITool(AtomicBoolean whenCalled) {
    this.whenCalled = whenCalled;
  }

  @Override
  public @Nullable Object call(@Nonnull Map<String, Object> arguments) throws AIToolException {
    // Any call sets the flag. Arguments are ignored, and no parameters are declared.
    whenCalled.set(true);
    // This text is the tool result handed back to the calling model.
    return "A human supporter will take over the ticket.";
  }

  @Override
  public @Nonnull String getDescription() {
    return "A tool that allows the user to request the presence of a human supporter.";
  }

  @Override
  public @Nonnull String getName() {
    return "human_livesupport_requested";
  }

  @Override
  public @Nonnull List<AITool.@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Override
  public @Nonnull List<AITool.@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of();
  }
}
