package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides model metadata (description, contexts, constraints, example) for a process condition type.
 */
public interface ProcessConditionMetadataProvider
{

  /**
   * Get the identifier of the condition type this provider describes. Must match
   * {@link ConditionType#getTypeIdentifier()}.
   *
   * @return the {@link ConditionType#getTypeIdentifier()}
   */
  @Nonnull
  String getConditionTypeIdentifier();

  /**
   * Get a human-readable description of what the condition checks.
   *
   * @return one-line description
   */
  @Nonnull
  String getDescription();

  /**
   * Get the contexts in which this condition can be used, for example on transitions or as parallel
   * ticket start condition.
   *
   * @return list of context identifiers or hints
   */
  @Nonnull
  List<String> getContexts();

  /**
   * Get constraints that apply when using this condition.
   *
   * @return list of constraint sentences
   */
  @Nonnull
  List<String> getConstraints();

  /**
   * Get an optional JSON example snippet of the data expected for the condition. Return {@code null}
   * when no general example applies.
   *
   * @return JSON example or {@code null}
   */
  @Nullable
  String getExample();

  /**
   * Get a unique identifier for this provider.
   *
   * @return provider identifier
   */
  @Nonnull
  default String getProviderId()
  {
    // The class name is unique only while each provider has its own class. Implementations sharing
    // a class must override this.
    return getClass().getName();
  }

}
