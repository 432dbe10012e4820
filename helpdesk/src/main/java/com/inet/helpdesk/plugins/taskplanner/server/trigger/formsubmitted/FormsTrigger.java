package com.inet.helpdesk.plugins.taskplanner.server.trigger.formsubmitted;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.TaskPlannerNotifier;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.taskplanner.server.FormTaskPlannerNotifierImpl;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The running Trigger instance. Will start the task, as soon as a certain Form was submitted.
 * The Trigger will be unregistered from the form submit notifier when it is deactivated.
 */
public class FormsTrigger implements Trigger, FormsTriggerListener {

  @Nonnull
  private final String whenToTrigger;

  @Nullable
  private final String specificFormId;

  @Nullable
  private TriggerAction triggerAction;

  @Nullable
  private GUID taskID;

  public FormsTrigger(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) {
    // A missing mode property means "any".
    this.whenToTrigger = definition.getProperties()
        .getOrDefault(FormsTriggerFactory.PROPERTY_WHEN_TO_TRIGGER, FormsTriggerFactory.WHEN_TO_TRIGGER_ANY);
    this.specificFormId = definition.getProperties().get(FormsTriggerFactory.PROPERTY_FORM_ID);
    this.taskID = taskID;
  }

  @Override
  public void activate(GUID taskID, TriggerAction triggerAction) {
    this.triggerAction = triggerAction;
    // If no suitable notifier exists, the trigger only logs a warning and never receives
    // submissions.
    registerListener();
  }

  /**
   * Registers this trigger with the form submit notifier.
   */
  protected void registerListener() {
    TaskPlannerNotifier notifier = TaskPlannerNotifier.getInstance();
    if (notifier != null && notifier instanceof FormTaskPlannerNotifierImpl) {
      ((FormTaskPlannerNotifierImpl)notifier).addListener(this);
    } else {
      HDLogger.warn("FormsTrigger activated but TaskPlannerNotifier not available.");
    }
  }

  @Override
  public void deactivate() {
    // Clear the action before unregistering so an event that arrives during removal is dropped.
    triggerAction = null;
    unregisterListener();
  }

  /**
   * Unregisters the trigger with the form submit notifier.
   */
  protected void unregisterListener() {
    TaskPlannerNotifier notifier = TaskPlannerNotifier.getInstance();
    if (notifier != null && notifier instanceof FormTaskPlannerNotifierImpl) {
      ((FormTaskPlannerNotifierImpl)notifier).removeListener(this);
    }
  }

  @Override
  public void formSubmitted(@Nonnull GUID formId, @Nonnull Map<String, String> fieldValues) {
    // Read the field once so the null check and the execute call below see the same value, even if
    // deactivate() clears it in between.
    final TriggerAction action = triggerAction;
    if (action == null) {
      return;
    }
    // Only the exact "specific" value filters by form; a missing or unknown mode fires for every
    // form.
    if (FormsTriggerFactory.WHEN_TO_TRIGGER_SPECIFIC.equals(whenToTrigger)) {
      // A missing form id never matches, because formId.toString() is compared against null, so a
      // "specific" trigger without a form id never fires.
      if (!formId.toString().equals(specificFormId)) {
        return;
      }
    }
    // Adds the submitted data and the form itself to the placeholder context.
    Map<String, String> props = new HashMap<>();
    final HDForm form = FormsManager.getInstance().getForm(formId);
    final Map<String, String> fieldDataTypes = buildFieldDataTypeMap(form);
    // Fields whose key is not in the current form (form deleted, or field removed) get no data
    // type and keep their raw value.
    fieldValues.forEach((key, value) -> props.put("form.field." + key, extractPlaceholderValue(value, fieldDataTypes.get(key))));
    props.put("form.id", formId.toString());
    // For a deleted form only the field values and form.id are provided.
    if (form != null) {
      props.put("form.name", form.getName());
      props.put("form.title", form.getTitle());
    }
    action.execute(props);
  }

  /**
   * Creates a map of all field keys and their corresponding data types for a given form. This map is
   * used to determine how to process each field's submitted value when generating placeholders.
   *
   * @param form the form to extract field data types from, or {@code null}
   * @return a map of field keys to their data types, or an empty map if form is {@code null}
   */
  @Nonnull
  Map<String, String> buildFieldDataTypeMap(@Nullable HDForm form) {
    if (form == null) {
      return Map.of();
    }
    final Map<String, String> result = new HashMap<>();
    for (FormSection section : form.getSections()) {
      for (FormField field : section.getFields()) {
        // A key that appears in several sections keeps the data type of the last one.
        result.put(field.getKey(), field.getFieldDataType());
      }
    }
    return result;
  }

  /**
   * Returns the primitive value to expose for placeholder {@code form.field.{key}}.
   * For {@code select}/{@code selectmulti} (and editable variants) and {@code ticketowner} the submitted
   * value is stored as a JSON-serialized {@link SelectOption}. Extract and expose only {@link SelectOption#getValue()}
   * for these values. For all other data types, the raw submitted value is returned unchanged.
   *
   * @param rawValue      the submitted form value, or {@code null}
   * @param fieldDataType the field data type from {@link #buildFieldDataTypeMap(HDForm)}, or {@code null}
   * @return the primitive placeholder value, or {@code null}
   */
  @Nullable
  String extractPlaceholderValue(@Nullable String rawValue, @Nullable String fieldDataType) {
    if (rawValue == null || fieldDataType == null || !isSelectLikeType(fieldDataType)) {
      return rawValue;
    }
    try {
      SelectOption option = new Json().fromJson(rawValue, SelectOption.class, Json.NULL_MAP);
      // A JSON null yields a null placeholder value rather than the raw string.
      return option != null ? option.getValue() : null;
    } catch (JsonException | ClassCastException e) {
      HDLogger.debug(e);
      return rawValue;
    }
  }

  /**
   * Returns whether the given data type is a select-like field whose stored value is a JSON {@link SelectOption}.
   *
   * @param fieldDataType the data type to check
   * @return {@code true} if the value should be extracted via {@link #extractPlaceholderValue(String, String)}
   */
  private boolean isSelectLikeType(@Nonnull String fieldDataType) {
    return switch (fieldDataType) {
      // Matching is exact and case-sensitive; any other type keeps its raw submitted value.
      case "select", "selecteditable",
           "selectmulti", "selectmultieditable",
           "ticketowner" -> true;
      default -> false;
    };
  }
}
