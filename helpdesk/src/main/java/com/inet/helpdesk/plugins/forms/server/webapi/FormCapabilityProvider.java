/*
 * Assembles the capabilities a form builder may use: field data types, ticket field keys, ticket
 * attributes, operators per data type, allowed action ids and settings endpoints. Ticket fields
 * come from Tickets, filtered by their edit definitions. Attributes come from plugin
 * TicketAttributes plus dynamic TicketFieldDefinitions not already covered. Operators are read
 * from the field types of temporary FormField instances. Each call recomputes everything from the
 * current configuration and the CONFIGURATION permission check, and returns immutable copies.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.handler.config.LoadFormDetails;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the generic form-builder capabilities from the active helpdesk configuration.
 */
@InternalApi
final class FormCapabilityProvider {

  private FormCapabilityProvider() {
  }

  static @Nonnull FormApiModels.FormCapabilities get() {
    // Uses the action ids from FormApiActionPolicy. The overload below accepts another supplier.
    return get(FormApiActionPolicy::allowedActionIds);
  }

  static @Nonnull FormApiModels.FormCapabilities get(
      @Nonnull Supplier<List<Integer>> actionIdSupplier) {
    Objects.requireNonNull(actionIdSupplier, "actionIdSupplier");
    List<String> standardFieldDataTypes = List.copyOf(LoadFormDetails.standardFieldDataTypes());
    List<String> uiFieldDataTypes = List.copyOf(LoadFormDetails.uiFieldDataTypes());
    List<String> emailFieldDataTypes = List.of("email_subject", "email_from", "email_to",
        "email_cc", "email_bcc");

    List<String> ticketFieldKeys = new ArrayList<>();
    // Later puts overwrite earlier ones under the same key. Map.copyOf at the end drops the
    // insertion order.
    Map<String, List<FieldOperator>> operators = new LinkedHashMap<>();
    for (TicketField<?> field : Tickets.getAllTicketFields()) {
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(field.getKey());
      // Keeps a field only if it is not the links field and has a standalone edit definition. It
      // must also either be the owner GUID field or be available for system components, so the
      // owner passes even when it lacks that flag.
      if (!field.getKey().equals(Tickets.FIELD_LINKS.getKey())
          && definition != null && definition.getEditDefinition() != null
          && definition.getEditDefinition().isStandaloneEditDefinition()
          && (field.getKey().equals(Tickets.FIELD_OWNER_GUID.getKey())
          || definition.getEditDefinition().isAvailableForSystemComponents())) {
        ticketFieldKeys.add(field.getKey());
      }
    }
    // This pseudo-field is added after the filter. Its operators are stored under the qualified
    // key htmltext_special_ticket_text and limited to IS_NOT_EMPTY.
    ticketFieldKeys.add("special_ticket_text");
    operators.put(qualifiedKey("htmltext", "special_ticket_text"),
        List.of(FieldOperator.IS_NOT_EMPTY));

    List<FormApiModels.FieldReference> ticketAttributes = new ArrayList<>();
    for (TicketAttribute<?> attribute : ServerPluginManager.getInstance()
        .get(TicketAttribute.class)) {
      if (isManualTicketLinkKey(attribute.getKey())) {
        continue;
      }
      TicketFieldDefinition definition =
          Tickets.getFieldDefinitionByKey(attribute.getKey());
      // Only attributes whose definition has a display type are listed. Their data type is mapped
      // from the attribute's field type.
      if (definition != null && definition.getDisplayType() != null) {
        String fieldDataType =
            FormField.mapFieldTypeToFieldDataType(attribute.getFieldType());
        ticketAttributes.add(new FormApiModels.FieldReference(
            attribute.getKey(), fieldDataType));
      }
    }
    // Lets the next loop skip definitions already added as direct attributes.
    Set<String> directAttributeKeys = ticketAttributes.stream()
        .map(FormApiModels.FieldReference::key)
        .collect(Collectors.toSet());
    for (TicketFieldDefinition definition : DynamicExtensionManager.getInstance()
        .get(TicketFieldDefinition.class)) {
      String attributeKey = definition.getKey();
      // Remaining definitions with a display type are added with an empty data type, unless they
      // are the links field, a direct attribute or a ticket field key.
      if (definition.getDisplayType() != null && !isManualTicketLinkKey(attributeKey)
          && !directAttributeKeys.contains(attributeKey)
          && !isTicketFieldKey(attributeKey)) {
        ticketAttributes.add(new FormApiModels.FieldReference(attributeKey, ""));
      }
    }
    // Case-insensitive ordering, so "Alpha" sorts before "beta".
    ticketAttributes.sort(Comparator.comparing(FormApiModels.FieldReference::key,
        String.CASE_INSENSITIVE_ORDER));
    ticketFieldKeys.sort(String.CASE_INSENSITIVE_ORDER);

    for (String dataType : standardFieldDataTypes) {
      // A data type whose temporary field cannot be built gets an empty operator list, as
      // standardOperators shows.
      operators.put(dataType, standardOperators(dataType));
    }
    for (String dataType : emailFieldDataTypes) {
      // Operators of the e-mail field types come from a temporary e-mail form field.
      operators.put(dataType, List.copyOf(new FormField(dataType,
          FormField.FormFieldType.Email, dataType, null, null, false, false, null, null,
          dataType).getFieldType().getSupportedOperators()));
    }

    // The supplier must not return null. Its list is copied, so later changes to it do not reach
    // the result.
    List<Integer> allowedActionIds = List.copyOf(Objects.requireNonNull(actionIdSupplier.get(),
        "actionIdSupplier result"));
    // Without CONFIGURATION permission, all three settings endpoints are null and access reads
    // CONFIGURATION_REQUIRED.
    boolean canonicalSettingsAvailable = SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    FormApiModels.CanonicalSettingsAccess canonicalSettingsAccess =
        settingsAccessFor(canonicalSettingsAvailable);
    return new FormApiModels.FormCapabilities(
        List.of(FormApiModels.SubmitType.CREATE_TICKET, FormApiModels.SubmitType.APPLY_ACTION,
            FormApiModels.SubmitType.NOTIFY_TASK_PLANNER),
        standardFieldDataTypes,
        uiFieldDataTypes,
        emailFieldDataTypes,
        List.copyOf(ticketAttributes),
        List.copyOf(ticketFieldKeys),
        List.copyOf(allowedActionIds),
        Map.copyOf(operators),
        settingsEndpointFor(canonicalSettingsAvailable, "/api/helpdesk/ticket-fields"),
        settingsEndpointFor(canonicalSettingsAvailable, "/api/helpdesk/actions"),
        settingsEndpointFor(canonicalSettingsAvailable, "/api/helpdesk/statuses"),
        canonicalSettingsAccess);
  }

  static @Nonnull FormApiModels.FormCapabilityDocumentation documentation() {
    return new FormApiModels.FormCapabilityDocumentation(rules(),
        FormCapabilityExampleCatalog.examples());
  }

  static @Nonnull FormApiModels.CanonicalSettingsAccess settingsAccessFor(
      boolean canonicalSettingsAvailable) {
    return canonicalSettingsAvailable
        ? FormApiModels.CanonicalSettingsAccess.AVAILABLE
        : FormApiModels.CanonicalSettingsAccess.CONFIGURATION_REQUIRED;
  }

  static @Nullable String settingsEndpointFor(boolean canonicalSettingsAvailable,
      @Nonnull String endpoint) {
    return canonicalSettingsAvailable ? endpoint : null;
  }

  private static @Nonnull List<FormApiModels.FormCapabilityRule> rules() {
    return FormCapabilityRuleCatalog.apiRules();
  }

  /**
   * Any RuntimeException from building the field or reading its operators yields an empty list, so
   * one unsupported type does not break the whole capability response.
   */
  private static @Nonnull List<FieldOperator> standardOperators(@Nonnull String dataType) {
    try {
      FormField field = new FormField(dataType, FormField.FormFieldType.Standard, dataType,
          List.of(), null, false, false, null, null, dataType);
      FieldType<?> fieldType = field.getFieldType();
      return List.copyOf(fieldType.getSupportedOperators());
    } catch (RuntimeException ignored) {
      return List.of();
    }
  }

  private static @Nonnull String qualifiedKey(@Nonnull String dataType,
                                             @Nonnull String fieldKey) {
    // For example, "htmltext" and "special_ticket_text" give "htmltext_special_ticket_text".
    return dataType + "_" + fieldKey;
  }

  private static boolean isManualTicketLinkKey(@Nonnull String key) {
    return Tickets.FIELD_LINKS.getKey().equals(key);
  }

  private static boolean isTicketFieldKey(@Nonnull String key) {
    // A linear scan over all ticket fields, repeated for each dynamic definition checked.
    return Tickets.getAllTicketFields().stream().anyMatch(field -> field.getKey().equals(key));
  }
}
