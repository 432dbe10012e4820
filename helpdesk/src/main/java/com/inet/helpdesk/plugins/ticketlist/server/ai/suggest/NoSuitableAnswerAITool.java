/*
 * Lets the AI model report a part of the email it could not answer: each call hands the required
 * message to the executer's addUnanswered and returns null to the model.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class NoSuitableAnswerAITool implements AITool {

  /**
   * Tool name the model uses; package-visible so it can be referred to within the package.
   */
  static final  String NAME = "no_suitable_answer";

  private static final String MESSAGE   = "message";

  @Nonnull
  private SuggestExecuter   executer;

  NoSuitableAnswerAITool(@Nonnull SuggestExecuter executer ) {
    this.executer = executer;
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @Override
  public @Nonnull String getDescription() {
    return "Notifies the user about parts of the email that could not be answered.";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of( new ParameterDescription( MESSAGE, "short summary of the unanswered question", ParameterType.string) );
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Nullable
  @Override
  public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException {
    // A non-string value fails this cast with a ClassCastException, and a missing message is
    // passed on as null.
    String message = (String)parameters.get( MESSAGE );
    executer.addUnanswered( message );
    return null;
  }
}
