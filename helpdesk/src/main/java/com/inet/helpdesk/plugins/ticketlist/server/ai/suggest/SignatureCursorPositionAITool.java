/*
 * Lets the AI model choose where the answer cursor goes inside a signature template: the required
 * index is read as a number or a numeric string and handed to the executer's
 * setSignatureCursorPosition, and the call returns null to the model.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SignatureCursorPositionAITool implements AITool {

  static final  String NAME  = "signature_cursor_position";
  /**
   * Key of the single required parameter holding the zero-based insertion index.
   */
  private static final String INDEX = "index";

  @Nonnull
  private SuggestExecuter executer;

  SignatureCursorPositionAITool(@Nonnull SuggestExecuter executer) {
    this.executer = executer;
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @Override
  public @Nonnull String getDescription() {
    return "Return the best zero-based insertion index for the answer cursor inside the provided signature template.";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(new ParameterDescription(INDEX,
                                            "zero-based insertion index inside the provided template",
                                            ParameterType.integer));
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Override
  public @Nullable Object call(@Nonnull Map<String, Object> parameters) throws AIToolException {
    Object value = parameters.get(INDEX);
    Integer index = null;
    // Numbers are truncated by intValue, so 3.7 becomes 3. A string such as "12" is parsed, while
    // "abc" raises "Invalid index". A missing value or any other type leaves index null.
    if (value instanceof Number) {
      index = ((Number) value).intValue();
    } else if (value instanceof String) {
      try {
        index = Integer.valueOf((String) value);
      } catch (NumberFormatException ex) {
        throw new AIToolException("Invalid index: " + value);
      }
    }
    if (index == null) {
      // This exception tells the model the call failed, and no position is handed to the executer.
      throw new AIToolException("Missing index");
    }
    // The index is not checked against the template length here.
    executer.setSignatureCursorPosition(index);
    return null;
  }
}
