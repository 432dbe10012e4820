/*
 * Supplies a fixed list of metadata records, one for each built-in condition type. Each record
 * gives a description, the contexts where the condition can be used, constraint sentences and a
 * JSON example of the condition data. getProviders builds a new list of FixedProvider instances on
 * each call, and each instance returns the values passed to its constructor from the
 * ProcessConditionMetadataProvider getters. The identifiers are read from the ConditionType
 * constants, so each record's identifier equals the getTypeIdentifier of the type it describes.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Built-in model metadata for the available process condition types.
 */
public final class BuiltInProcessConditionMetadataProviders
{
  /**
   * Holds only static members, so no instances are created.
   */
  private BuiltInProcessConditionMetadataProviders()
  {
  }

  /**
   * Get all built-in process condition metadata providers.
   *
   * @return providers
   */
  public static @Nonnull List<@Nonnull ProcessConditionMetadataProvider> getProviders()
  {
    // List.of yields an immutable list in this order: ticketFinished, activityFinished,
    // activityVisited, allTicketsFinished and ticketHasValue. The examples are JSON templates
    // whose angle-bracketed parts are placeholders. ignoreIfNoLongerReachable is false in the two
    // finished examples and true in the visited one. The allTicketsFinished example is the text
    // null rather than a Java null, which matches its Void value type.
    return List.of(
                   new FixedProvider(ConditionType
                                         .TICKET_FINISHED
                                         .getTypeIdentifier(),
                                     "True when referenced parallel ticket is closed or deleted.",
                                     List.of("transition", "parallelTicketStart"),
                                     List.of("itemId must reference a parallel ticket.",
                                             "A parallel ticket must not reference itself in its own start conditions."),
                                     "{\"itemId\":\"<parallelTicketId>\",\"ignoreIfNoLongerReachable\":false}"),
                   new FixedProvider(ConditionType
                                         .ACTIVITY_FINISHED
                                         .getTypeIdentifier(),
                                     "True when referenced activity has finished.",
                                     List.of("transition", "parallelTicketStart"),
                                     List.of("itemId must reference an activity.", "A finish activity cannot be referenced."),
                                     "{\"itemId\":\"<activityId>\",\"ignoreIfNoLongerReachable\":false}"),
                   new FixedProvider(ConditionType
                                         .ACTIVITY_VISITED
                                         .getTypeIdentifier(),
                                     "True when referenced activity has been visited.",
                                     List.of("transition", "parallelTicketStart"),
                                     List.of("itemId must reference an activity.", "A finish activity cannot be referenced."),
                                     "{\"itemId\":\"<activityId>\",\"ignoreIfNoLongerReachable\":true}"),
                   new FixedProvider(ConditionType
                                         .ALL_TICKETS_FINISHED
                                         .getTypeIdentifier(),
                                     "True when every parallel ticket is closed or deleted.",
                                     List.of("transition"), List.of("No data is required.",
                                                                    "Usable only on automatic transitions of the main ticket "
                                                                        + "when parallel tickets exist.",
                                                                    "Not valid as a parallel-ticket start condition."),
                                     "null"),
                   new FixedProvider(ConditionType
                                         .TICKET_HAS_VALUE
                                         .getTypeIdentifier(),
                                     "True when a ticket field matches the selected operator and value.",
                                     List.of("transition", "parallelTicketStart"),
                                     List.of("referencedTicket=null selects the main ticket; a GUID selects a parallel ticket.",
                                             "ticketFieldKey must identify a registered ticket field.",
                                             "operator must be listed for the selected ticket field.",
                                             "A parallel ticket must not reference itself in its own start conditions."),
                                     "{\"referencedTicket\":null,\"ticketFieldKey\":\"<fieldKey>\",\"operator\":\"EQUALS\","
                                         + "\"value\":\"<serializedValue>\"}"));
  }

  /**
   * Immutable holder behind every built-in record: getters return the stored values unchanged, and
   * no field is reassigned after construction.
   */
  private static final class FixedProvider implements ProcessConditionMetadataProvider
  {

    private final String identifier;

    private final String description;

    /**
     * Context names such as transition and parallelTicketStart, kept in the order given.
     */
    private final List<String> contexts;

    private final List<String> constraints;

    private final String example;

    private FixedProvider(String identifier,
                          String description,
                          List<String> contexts,
                          List<String> constraints,
                          String example)
    {
      this.identifier = identifier;
      this.description = description;
      // List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not reach
      // this provider. It throws NullPointerException if the list or any element is null.
      this.contexts = List.copyOf(contexts);
      this.constraints = List.copyOf(constraints);
      this.example = example;
    }

    @Override
    public @Nonnull String getConditionTypeIdentifier()
    {
      return identifier;
    }

    @Override
    public @Nonnull String getDescription()
    {
      return description;
    }

    @Override
    public @Nonnull List<String> getContexts()
    {
      return contexts;
    }

    @Override
    public @Nonnull List<String> getConstraints()
    {
      return constraints;
    }

    @Override
    public @Nonnull String getExample()
    {
      return example;
    }

    @Override
    public @Nonnull String getProviderId()
    {
      // Overrides the class-name default so each built-in record gets its own id, e.g.
      // ticketFinished becomes ticketprocess.builtin.ticketFinished.
      return "ticketprocess.builtin." + identifier;
    }
  }
}
