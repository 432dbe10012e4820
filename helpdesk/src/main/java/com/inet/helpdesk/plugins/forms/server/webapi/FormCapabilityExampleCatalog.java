/*
 * Builds the documentation examples for the Forms capability: a constant raw JSON string and a
 * list of named examples, each with an identifier, a one-sentence rule and a payload made of
 * nested maps and lists shaped like the JSON a client would send. examples() builds a new
 * immutable list on every call, so no state is shared between calls. Enum-backed strings come from
 * name() on the FieldOperator, FormFieldType, FormFieldVisibility, SubmitType, FolderSharingMode
 * and ApiHttpMethod constants, so renaming a constant changes the example text to match. Other
 * strings, such as "select", "email_from", "subject", the integer action types and actionId 8, are
 * plain literals that nothing here checks against the running form model. Each example pairs a
 * rule with a valid case, an invalid case or both, so a maintainer changing a form validation rule
 * should update the example with the same identifier.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.plugin.webapi.api.ApiHttpMethod;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** Concise generic payload examples for the Forms capability documentation. */
@InternalApi
final class FormCapabilityExampleCatalog {

  /**
   * The select condition value is itself a serialized JSON string, so it is escaped twice: once
   * inside the outer JSON string and once as this Java literal. It shows one field section and one
   * condition block with a single EQUALS condition.
   */
  static final String SWAGGER_PAYLOAD_EXAMPLE = "{\"sections\":[{\"fields\":[{\"key\":\"country\",\"fieldType\":\"Standard\",\"fieldDataType\":\"select\"}],\"conditions\":[],\"actions\":[]},{\"fields\":[],\"conditions\":[{\"conditions\":[{\"fieldKey\":\"country\",\"operator\":\"EQUALS\",\"value\":\"{\\\"label\\\":\\\"Germany\\\",\\\"value\\\":\\\"DE\\\"}\"}]}],\"actions\":[]}]}";

  /**
   * The constructor is private and empty, and the class is final. The class therefore can't be
   * instantiated or subclassed, and its only entry points are the static SWAGGER_PAYLOAD_EXAMPLE
   * constant and examples().
   */
  private FormCapabilityExampleCatalog() {
  }

  /**
   * Values starting with "$", such as "$allowedActionIds[0]" or "$ticketAttributes[0].key", are
   * references into the capabilities response. They are not literal values, because action IDs and
   * attributes differ per installation.
   */
  static @Nonnull List<FormApiModels.@Nonnull FormCapabilityExample> examples() {
    // Select values are passed as JSON strings, not nested maps, so the payload carries them as
    // string values, as the "select-json-value" example states.
    String germany = "{\"label\":\"Germany\",\"value\":\"DE\"}";
    // The austria string is used only in the second condition block of "or-of-and-conditions". The
    // germany string fills the first block there and is also the select default in
    // "select-json-value". Both blocks test "country" with EQUALS and are OR-connected, so the
    // example reads as "country is Germany or country is Austria". Neither block alone would show
    // the OR behaviour. Both strings must stay well-formed JSON objects with "label" and "value"
    // keys, because that serialized shape is the rule being documented. SWAGGER_PAYLOAD_EXAMPLE
    // repeats the Germany value as its own escaped literal, so editing germany here leaves that
    // constant unchanged, and the two must be kept in step by hand.
    String austria = "{\"label\":\"Austria\",\"value\":\"AT\"}";
    // List.of and Map.of reject null values and duplicate keys, so one bad entry fails every call.
    // Map.of accepts at most ten pairs and does not keep key order, so the JSON key order of these
    // examples is not fixed.
    return List.of(
        new FormApiModels.FormCapabilityExample("or-of-and-conditions",
            "Two condition blocks are OR-connected; conditions in each block are AND-connected.",
            Map.of("sections", List.of(
                Map.of("fields", List.of(Map.of("key", "country", "fieldType",
                        FormField.FormFieldType.Standard.name(), "fieldDataType", "select")),
                    "actions", List.of(),
                    "conditions", List.of()),
                Map.of("fields", List.of(), "actions", List.of(), "conditions", List.of(
                    Map.of("conditions", List.of(Map.of("fieldKey", "country",
                        "operator", FieldOperator.EQUALS.name(), "value", germany,
                        "forTicketValue", false))),
                    Map.of("conditions", List.of(Map.of("fieldKey", "country",
                        "operator", FieldOperator.EQUALS.name(), "value", austria,
                        "forTicketValue", false)))))))),
        new FormApiModels.FormCapabilityExample("select-json-value",
            "Select defaults and condition values use serialized label/value JSON.",
            Map.of("fieldDataType", "select",
                "defaultValue", germany,
                "condition", Map.of("fieldKey", "category",
                    "operator", FieldOperator.IS_OR_IS_BELOW.name(),
                    "value", "{\"path\":\"department\",\"value\":\"support\"}",
                    "forTicketValue", true))),
        new FormApiModels.FormCapabilityExample("apply-action-reference",
            "An APPLY_ACTION submit action resolves its installation-specific action ID from "
                + "capabilities.",
            Map.of("submitType", FormApiModels.SubmitType.APPLY_ACTION.name(), "sections", List.of(
                Map.of("fields", List.of(), "conditions", List.of(),
                    "actions", List.of(Map.of(
                        "type", 2,
                        "actionId", "$allowedActionIds[0]")))))),
        new FormApiModels.FormCapabilityExample("ticket-attribute-field",
            "A ticket attribute is read-only, not mandatory, and is valid only in an APPLY_ACTION "
                + "form.",
            Map.of("valid", Map.of("submitType", FormApiModels.SubmitType.APPLY_ACTION.name(),
                    "field", Map.of(
                        "key", "$ticketAttributes[0].key",
                        "fieldType", FormField.FormFieldType.TicketAttribute.name(),
                        "fieldDataType", "$ticketAttributes[0].fieldDataType",
                        "visibility", FormField.FormFieldVisibility.ReadOnly.name(),
                        "mandatory", false)),
                "invalid", Map.of("submitType",
                    FormApiModels.SubmitType.CREATE_TICKET.name(),
                    "field", Map.of("key", "$ticketAttributes[0].key",
                        "fieldType", FormField.FormFieldType.TicketAttribute.name())))),
        new FormApiModels.FormCapabilityExample("public-folder-email",
            "A public e-mail form must predefine the sender and cannot expose recipient selection.",
            Map.of("folderSharingMode", FolderSharingMode.PUBLIC.name(),
                "valid", Map.of("fieldType", FormField.FormFieldType.Email.name(),
                    "fieldDataType", "email_from",
                    "visibility", FormField.FormFieldVisibility.ReadOnly.name(),
                    "customDefaultValue", true,
                    "defaultValue", "support@example.invalid"),
                "invalid", Map.of("fieldType", FormField.FormFieldType.Email.name(),
                    "fieldDataType", "email_to",
                    "visibility", FormField.FormFieldVisibility.Normal.name()))),
        new FormApiModels.FormCapabilityExample("manual-escalation-resource",
            "Manual escalation is valid only when the form contains the resource ticket field.",
            Map.of("actionId", 8,
                "valid", Map.of("fieldType", FormField.FormFieldType.Ticket.name(),
                    "key", Tickets.FIELD_RESOURCE_GUID.getKey()),
                "invalid", Map.of("fields", List.of()))),
        new FormApiModels.FormCapabilityExample("replace-sections",
            "Sending sections replaces the complete ordered section collection atomically.",
            Map.of("method", ApiHttpMethod.PATCH.name(), "path", "/api/helpdesk/forms/{formId}",
                "sections", List.of(Map.of("title", "First", "fields", List.of(),
                    "conditions", List.of(), "actions", List.of())))),
        new FormApiModels.FormCapabilityExample("first-visible-submit-section",
            "Once the first visible section with a submit action is reached, later sections are "
                + "hidden.",
            Map.of("sections", List.of(
                Map.of("title", "Submit", "fields", List.of(), "conditions", List.of(),
                    "actions", List.of(Map.of("type", 2,
                        "actionId", "$allowedActionIds[0]"))),
                Map.of("title", "Not displayed", "fields", List.of(), "conditions", List.of(),
                    "actions", List.of())))),
        new FormApiModels.FormCapabilityExample("submit-action-required",
            "Every form contains at least one submit action in its sections.",
            Map.of("valid", Map.of("sections", List.of(
                    Map.of("actions", List.of(Map.of("type", 1))))),
                "invalid", Map.of("sections", List.of(Map.of("actions", List.of()))))),
        new FormApiModels.FormCapabilityExample("create-ticket-content-required",
            "A CREATE_TICKET form contains a subject field or a field applied to ticket text.",
            Map.of("valid", Map.of("submitType",
                    FormApiModels.SubmitType.CREATE_TICKET.name(),
                    "field", Map.of("key", "subject")),
                "invalid", Map.of("submitType", FormApiModels.SubmitType.CREATE_TICKET.name(),
                    "fields", List.of()))));
  }
}
