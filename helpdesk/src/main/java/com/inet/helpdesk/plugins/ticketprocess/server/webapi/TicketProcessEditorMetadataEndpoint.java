/*
 * Gathers the action lists, condition types and ticket fields that a ticket-process editor needs
 * and returns them as one JSON snapshot, after a permission check. get() checks access first and
 * then passes each action list through actionMetadata, which sorts it by display name and then by
 * id. conditionMetadata pairs each registered condition type with at most one metadata provider,
 * looked up by type identifier. fieldMetadata pairs each ticket field with its field definition
 * and its supported operators. The nested data classes copy their lists with List.copyOf, and
 * nothing is cached, so each call reflects the current registrations.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessConditionMetadataProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read-only metadata for the ticket-process editor.
 */
@ApiEndpoint(path = "/helpdesk/processes/editor-metadata", title = "Ticket Process Editor Metadata")
@InternalApi
public final class TicketProcessEditorMetadataEndpoint {

  /**
   * Orders actions by display value ignoring case, with the id as tie-breaker so actions with
   * equal labels keep a stable order; for example "close" (id 7) and "Close" (id 3) compare equal
   * by name and come out as 3, then 7.
   */
  private static final Comparator<ActionVO> ACTION_COMPARATOR =
      Comparator.comparing(ActionVO::getDisplayValue, String.CASE_INSENSITIVE_ORDER)
          .thenComparingInt(FieldVO::getId);
  /**
   * Orders fields by display name ignoring case, then by key with case as a tie-breaker, so the
   * output order stays stable even when two fields share a display name.
   */
  private static final Comparator<TicketFieldMetadata> FIELD_COMPARATOR =
      Comparator.comparing(TicketFieldMetadata::getDisplayName, String.CASE_INSENSITIVE_ORDER)
          .thenComparing(TicketFieldMetadata::getKey);
  /**
   * Uses plain String order, which is case-sensitive, so an identifier starting with "Z" sorts
   * before one starting with "a".
   */
  private static final Comparator<ConditionMetadata> CONDITION_COMPARATOR =
      Comparator.comparing(ConditionMetadata::getTypeIdentifier);

  private TicketProcessEditorMetadataEndpoint() {
  }

  @Get
  @Nonnull
  public static EditorMetadata get() {
    // The check runs before any list is built, so a caller without access gets the forbidden error
    // and no manager or plugin lookups run.
    TicketProcessWebApiSupport.requireProcessAccess();
    // The argument order must match the EditorMetadata constructor: transition, auto-transition,
    // allowable, parallel-closing, then default-allowed actions. All five share one type, so
    // swapping two would mislabel them without any error.
    return new EditorMetadata(
        actionMetadata(TicketProcessManager.getPossibleActionsForTransition()),
        actionMetadata(autoTransitionActions()),
        actionMetadata(TicketProcessManager.getPossibleActionsWhichCanBeAllowed()),
        actionMetadata(TicketProcessManager.getPossibleActionsForClosingParallelTickets()),
        actionMetadata(TicketProcessManager.getDefaultAllowedActions()),
        conditionMetadata(),
        fieldMetadata());
  }

  /**
   * Turns the manager's action ids into ActionVO objects through ActionManager, keeping only the
   * ids that resolve.
   */
  @Nonnull
  private static List<ActionVO> autoTransitionActions() {
    ActionManager actions = ActionManager.getInstance();
    List<ActionVO> result = new ArrayList<>();
    for (Integer id : TicketProcessManager.getActionsWhichCanBeAllowedForAutoTransition()) {
      ActionVO action = actions.get(id);
      // An id that no longer maps to an action comes back as null and is dropped, so the result
      // can be shorter than the id collection.
      if (action != null) {
        result.add(action);
      }
    }
    result.sort(ACTION_COMPARATOR);
    return result;
  }

  @Nonnull
  private static List<ActionMetadata> actionMetadata(@Nonnull List<ActionVO> actions) {
    // Sorts a stream, not the list itself, so the caller's list stays in its original order;
    // toList() returns an unmodifiable list.
    return actions.stream().sorted(ACTION_COMPARATOR).map(ActionMetadata::new).toList();
  }

  @Nonnull
  private static List<@Nonnull ConditionMetadata> conditionMetadata() {
    // The provider map is built once per request, so each condition type needs only a map lookup
    // instead of a scan over all providers.
    Map<String, ProcessConditionMetadataProvider> metadataProviders = conditionMetadataProviders();
    List<ConditionMetadata> result = new ArrayList<>();
    for (ConditionType<?> type : ServerPluginManager.getInstance().get(ConditionType.class)) {
      // A type with no provider gets null here and still appears in the output as a placeholder
      // entry, so every registered condition type is listed.
      result.add(conditionMetadata(type, metadataProviders.get(type.getTypeIdentifier())));
    }
    result.sort(CONDITION_COMPARATOR);
    return List.copyOf(result);
  }

  @Nonnull
  private static Map<String, ProcessConditionMetadataProvider> conditionMetadataProviders() {
    Map<String, ProcessConditionMetadataProvider> result = new HashMap<>();
    for (ProcessConditionMetadataProvider provider : ServerPluginManager.getInstance()
        .get(ProcessConditionMetadataProvider.class)) {
      // putIfAbsent keeps the first provider the plugin manager yields for an identifier; any
      // later provider for the same identifier is ignored.
      result.putIfAbsent(provider.getConditionTypeIdentifier(), provider);
    }
    return result;
  }

  @Nonnull
  private static ConditionMetadata conditionMetadata(@Nonnull ConditionType<?> type,
      @Nullable ProcessConditionMetadataProvider provider) {
    String typeIdentifier = type.getTypeIdentifier();
    // A condition that takes no value (Void) is reported as the string "null"; any other type is
    // reported by its fully qualified class name, for example java.lang.String.
    String valueType = type.getValueType() == Void.class ? "null" : type.getValueType().getName();
    // Without a provider the entry gets fixed description and constraint texts, empty contexts, no
    // example, no provider id, and complete set to false.
    if (provider == null) {
      return new ConditionMetadata(typeIdentifier, valueType,
          "Condition supplied by a registered extension without editor metadata.",
          List.of(),
          List.of("No metadata provider is registered for this condition; treat its data shape and valid contexts as unknown."),
          null, false, null);
    }

    String description = provider.getDescription();
    List<String> contexts = provider.getContexts();
    List<String> constraints = provider.getConstraints();
    String example = provider.getExample();
    String providerId = provider.getProviderId();
    // Completeness is judged on the raw provider values before a blank description is replaced, so
    // the substituted placeholder text never counts as complete.
    boolean complete = isComplete(description, contexts, constraints, example, providerId);
    // Null lists become empty lists so ConditionMetadata can copy them; the example is passed
    // through unchanged and may be null or blank.
    return new ConditionMetadata(typeIdentifier, valueType,
        description == null || description.isBlank()
            ? "Condition metadata provider supplied no description."
            : description,
        contexts == null ? List.of() : contexts,
        constraints == null ? List.of() : constraints,
        example, complete, providerId);
  }

  /**
   * True only when all five values are present and none is blank or empty; for example, an empty
   * contexts list alone makes it false.
   */
  private static boolean isComplete(@Nullable String description, @Nullable List<String> contexts,
      @Nullable List<String> constraints, @Nullable String example, @Nullable String providerId) {
    return description != null && !description.isBlank()
        && contexts != null && !contexts.isEmpty()
        && constraints != null && !constraints.isEmpty()
        && example != null && !example.isBlank()
        && providerId != null && !providerId.isBlank();
  }

  @Nonnull
  private static List<TicketFieldMetadata> fieldMetadata() {
    List<TicketFieldMetadata> result = new ArrayList<>();
    for (TicketField<?> field : Tickets.getAllTicketFields()) {
      // When no definition exists for the key, the field falls back to its key as display name,
      // with null display type and null visibility.
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(field.getKey());
      FieldSettingsType settingsType = definition == null ? null : definition.getDisplayType();
      String displayName = definition == null ? field.getKey() : definition.getDisplayName();
      String visibility = definition == null ? null : definition.getVisibility().name();
      String displayType = settingsType == null ? null : settingsType.toString();
      // fieldClass is the runtime class name of the field object, not a name taken from the
      // definition.
      result.add(new TicketFieldMetadata(field.getKey(), displayName,
          field.getClass().getName(), displayType, visibility,
          operatorMetadata(field.getFieldType().getSupportedOperators())));
    }
    // distinct() uses TicketFieldMetadata.equals, which compares only the key, so when two fields
    // share a key the first in getAllTicketFields order is kept before sorting.
    return result.stream().distinct().sorted(FIELD_COMPARATOR).toList();
  }

  @Nonnull
  private static List<@Nonnull OperatorMetadata> operatorMetadata(
      @Nonnull Set<FieldOperator> operators) {
    // Sorting by enum constant name makes the operator order independent of the Set's iteration
    // order.
    return operators.stream()
        .sorted(Comparator.comparing(Enum::name))
        .map(operator -> new OperatorMetadata(operator.name(), operator.getOperatorDisplayName()))
        .toList();
  }

  /**
   * The editor's whole response, made of seven lists that are each copied into an unmodifiable
   * list when constructed.
   */
  @JsonData
  public static final class EditorMetadata {
    private final List<ActionMetadata> transitionActions;
    private final List<ActionMetadata> autoTransitionActions;
    private final List<ActionMetadata> activityActions;
    private final List<ActionMetadata> parallelClosingActions;
    private final List<ActionMetadata> defaultActivityActions;
    private final List<@Nonnull ConditionMetadata> conditions;
    private final List<TicketFieldMetadata> ticketFields;

    private EditorMetadata(List<ActionMetadata> transitionActions,
        List<ActionMetadata> autoTransitionActions,
        List<ActionMetadata> activityActions, List<ActionMetadata> parallelClosingActions,
        List<ActionMetadata> defaultActivityActions,
        List<@Nonnull ConditionMetadata> conditions,
        List<TicketFieldMetadata> ticketFields) {
      // List.copyOf throws NullPointerException on a null list or a null element, so every list
      // passed in must be non-null and free of nulls.
      this.transitionActions = List.copyOf(transitionActions);
      this.autoTransitionActions = List.copyOf(autoTransitionActions);
      this.activityActions = List.copyOf(activityActions);
      this.parallelClosingActions = List.copyOf(parallelClosingActions);
      this.defaultActivityActions = List.copyOf(defaultActivityActions);
      this.conditions = List.copyOf(conditions);
      this.ticketFields = List.copyOf(ticketFields);
    }

    @Nonnull
    public List<ActionMetadata> getTransitionActions() {
      return transitionActions;
    }

    @Nonnull
    public List<ActionMetadata> getAutoTransitionActions() {
      return autoTransitionActions;
    }

    @Nonnull
    public List<ActionMetadata> getActivityActions() {
      return activityActions;
    }

    @Nonnull
    public List<ActionMetadata> getParallelClosingActions() {
      return parallelClosingActions;
    }

    @Nonnull
    public List<ActionMetadata> getDefaultActivityActions() {
      return defaultActivityActions;
    }

    @Nonnull
    public List<@Nonnull ConditionMetadata> getConditions() {
      return conditions;
    }

    @Nonnull
    public List<TicketFieldMetadata> getTicketFields() {
      return ticketFields;
    }
  }

  /**
   * A snapshot of five values read from an ActionVO at construction time; later changes to the
   * ActionVO are not reflected.
   */
  @JsonData
  public static final class ActionMetadata {
    private final int id;
    private final String uid;
    private final String displayName;
    private final int statusId;
    private final boolean internal;

    private ActionMetadata(@Nonnull ActionVO action) {
      this.id = action.getId();
      this.uid = action.getUniqueID();
      this.displayName = action.getDisplayValue();
      this.statusId = action.getStatusID();
      this.internal = action.isInternal();
    }

    public int getId() {
      return id;
    }

    @Nonnull
    public String getUid() {
      return uid;
    }

    @Nonnull
    public String getDisplayName() {
      return displayName;
    }

    public int getStatusId() {
      return statusId;
    }

    public boolean isInternal() {
      return internal;
    }
  }

  /**
   * Describes one condition type for the editor; metadataProvider holds the provider's id and is
   * null when no provider is registered.
   */
  @JsonData
  public static final class ConditionMetadata {
    private final String typeIdentifier;
    private final String valueType;
    private final String description;
    private final List<String> contexts;
    private final List<String> constraints;
    private final String example;
    private final boolean complete;
    private final String metadataProvider;

    private ConditionMetadata(String typeIdentifier, String valueType, String description,
        List<String> contexts, List<String> constraints, String example, boolean complete,
        String metadataProvider) {
      this.typeIdentifier = typeIdentifier;
      this.valueType = valueType;
      this.description = description;
      // Provider-supplied lists that contain a null entry cause List.copyOf to throw here.
      this.contexts = List.copyOf(contexts);
      this.constraints = List.copyOf(constraints);
      this.example = example;
      this.complete = complete;
      this.metadataProvider = metadataProvider;
    }

    @Nonnull
    public String getTypeIdentifier() {
      return typeIdentifier;
    }

    @Nonnull
    public String getValueType() {
      return valueType;
    }

    @Nonnull
    public String getDescription() {
      return description;
    }

    @Nonnull
    public List<String> getContexts() {
      return contexts;
    }

    @Nonnull
    public List<String> getConstraints() {
      return constraints;
    }

    @Nullable
    public String getExample() {
      return example;
    }

    public boolean isComplete() {
      return complete;
    }

    @Nullable
    public String getMetadataProvider() {
      return metadataProvider;
    }
  }

  /**
   * One ticket field with its display data and the operators its field type supports; its identity
   * is the key alone.
   */
  @JsonData
  public static final class TicketFieldMetadata {
    private final String key;
    private final String displayName;
    private final String fieldClass;
    private final String displayType;
    private final String visibility;
    private final List<@Nonnull OperatorMetadata> operators;

    private TicketFieldMetadata(String key, String displayName, String fieldClass,
        String displayType, String visibility, List<@Nonnull OperatorMetadata> operators) {
      this.key = key;
      this.displayName = displayName;
      this.fieldClass = fieldClass;
      this.displayType = displayType;
      this.visibility = visibility;
      this.operators = List.copyOf(operators);
    }

    @Nonnull
    public String getKey() {
      return key;
    }

    @Nonnull
    public String getDisplayName() {
      return displayName;
    }

    @Nonnull
    public String getFieldClass() {
      return fieldClass;
    }

    @Nullable
    public String getDisplayType() {
      return displayType;
    }

    @Nullable
    public String getVisibility() {
      return visibility;
    }

    @Nonnull
    public List<@Nonnull OperatorMetadata> getOperators() {
      return operators;
    }

    /**
     * hashCode and equals both use only the key, so two entries with the same key but different
     * display names count as equal, which is what lets distinct() collapse them.
     */
    @Override
    public int hashCode() {
      return key.hashCode();
    }

    @Override
    public boolean equals(Object object) {
      return object instanceof TicketFieldMetadata && key.equals(((TicketFieldMetadata) object).key);
    }
  }

  /**
   * One field operator, with the enum constant name as id and the operator's own display name.
   */
  @JsonData
  public static final class OperatorMetadata {
    private final String id;
    private final String displayName;

    private OperatorMetadata(String id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }

    @Nonnull
    public String getId() {
      return id;
    }

    @Nonnull
    public String getDisplayName() {
      return displayName;
    }
  }
}
