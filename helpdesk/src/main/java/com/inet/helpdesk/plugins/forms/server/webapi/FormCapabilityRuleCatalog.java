/*
 * Holds the fixed list of HelpDesk Forms capability rules and turns it into API rule objects. Each
 * rule pairs a rule id and a semantics value with an ordered set of key/value properties, and the
 * keys come from a private enum of wire names. apiRules builds the whole list through the rule and
 * property factories. rule rejects a key repeated within one rule, and each definition's toApiRule
 * maps enum keys to their strings before the result is handed out as unmodifiable lists. Nothing
 * is cached, so every call rebuilds the same list in the same order.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Typed source catalog for every HelpDesk Forms capability rule.
 *
 * <p>
 * Each rule carries both its string identifier and output semantics. The API projection renders the
 * documentation rows from the same catalog values, avoiding a separate identifier or semantics table.
 * </p>
 */
@InternalApi
public final class FormCapabilityRuleCatalog {

  /**
   * Not instantiable; the catalog is reached only through the static apiRules.
   */
  private FormCapabilityRuleCatalog() {
  }

  /**
   * Closed set of property keys a rule may carry. Each constant holds the exact string written
   * into the API output, so renaming a constant leaves the published key unchanged, while editing
   * its string changes the wire format.
   */
  private enum RulePropertyId {
    BLOCKS("blocks"),
    CONDITIONS("conditions"),
    EMPTY_BLOCKS("emptyBlocks"),
    CREATE_TICKET("createTicket"),
    APPLY_ACTION("applyAction"),
    FOR_TICKET_VALUE("forTicketValue"),
    DEFAULT_VALUE("defaultValue"),
    CONDITION_VALUE("conditionValue"),
    IS_OR_IS_BELOW_OPERATOR("isOrIsBelowOperator"),
    IS_OR_IS_BELOW_VALUE("isOrIsBelowValue"),
    SUBMIT_TYPE("submitType"),
    ACTION_ID("actionId"),
    ACTION_DETAILS("actionDetails"),
    TARGET_STATUS("targetStatus"),
    AVAILABLE("available"),
    CONFIGURATION_REQUIRED("configurationRequired"),
    UNAVAILABLE_ENDPOINTS("unavailableEndpoints"),
    FIELD_TYPE("fieldType"),
    VISIBILITY("visibility"),
    MANDATORY("mandatory"),
    EMAIL_SENDING_ACTION("emailSendingAction"),
    NON_EMAIL_ACTION("nonEmailAction"),
    SHARING_MODE("sharingMode"),
    OWNER_FIELD("ownerField"),
    RECIPIENT_FIELDS("recipientFields"),
    REQUIRED_FIELD("requiredField"),
    SECTIONS("sections"),
    SET("set"),
    PATCH_OMITTED("patchOmitted"),
    PATCH_NULL("patchNull"),
    LATER_SECTIONS("laterSections"),
    APPLIES_AFTER("appliesAfter");

    private final String value;

    RulePropertyId(@Nonnull String value) {
      this.value = value;
    }

    @Nonnull
    String value() {
      return value;
    }
  }

  /**
   * One key/value pair of a rule; the value is free text published verbatim, such as "OR" or a
   * JSON shape template.
   */
  private record RuleProperty(@Nonnull RulePropertyId id, @Nonnull String value) {
  }

  /**
   * Internal form of a rule before projection; the properties keep the order given to rule(), and
   * that order becomes the order of rows in the output.
   */
  private record RuleDefinition(
      @Nonnull FormApiModels.RuleId id,
      @Nonnull FormApiModels.RuleSemantics semantics,
      @Nonnull List<@Nonnull RuleProperty> properties) {

    @Nonnull
    FormApiModels.FormCapabilityRule toApiRule() {
      // Converts each typed property into a plain string pair by resolving the enum to its wire
      // key; for example, BLOCKS with value "OR" becomes the pair ("blocks", "OR"). The rule id is
      // likewise emitted as its wire value, and the property list is returned as an unmodifiable
      // copy.
      List<FormApiModels.FormCapabilityProperty> apiProperties = new ArrayList<>(properties.size());
      properties.forEach(property -> apiProperties.add(new FormApiModels.FormCapabilityProperty(property.id().value(),
                                                                                                    property.value())));
      return new FormApiModels.FormCapabilityRule(id.wireValue(), semantics, List.copyOf(apiProperties));
    }
  }

  /**
   * Every published validation and cross-resource semantic rule, in the stable documentation order.
   */
  @Nonnull
  public static List<FormApiModels.FormCapabilityRule> apiRules() {
    // Rules are rebuilt on every call, so a duplicate key inside one rule surfaces as
    // IllegalStateException from this method rather than at class load; the order here is the
    // published order. The same key may appear in several rules, as SUBMIT_TYPE does, because
    // uniqueness is checked per rule only.
    List<RuleDefinition> rules = List.of(
        // Section conditions
        rule(FormApiModels.RuleId.SECTION_CONDITIONS,
             FormApiModels.RuleSemantics.OR_OF_AND,
             property(RulePropertyId.BLOCKS, "OR"),
             property(RulePropertyId.CONDITIONS, "AND"),
             property(RulePropertyId.EMPTY_BLOCKS, "ALWAYS_VISIBLE")),

        // Conditional ordering
        rule(FormApiModels.RuleId.CONDITION_ORDERING,
             FormApiModels.RuleSemantics.PRIOR_SECTION_FOR_CREATE,
             property(RulePropertyId.CREATE_TICKET, "referencedFieldMustBeInPreviousSection"),
             property(RulePropertyId.APPLY_ACTION, "ticketValueConditionsMayReferenceTicket"),
             property(RulePropertyId.FOR_TICKET_VALUE, "trueUsesExistingTicketValue")),

        // SelectField encoding
        rule(FormApiModels.RuleId.SELECT_VALUE_ENCODING,
             FormApiModels.RuleSemantics.JSON_SELECT_OPTION,
             property(RulePropertyId.DEFAULT_VALUE, "{\"label\":\"...\",\"value\":\"...\"}"),
             property(RulePropertyId.CONDITION_VALUE, "{\"label\":\"...\",\"value\":\"...\"}"),
             property(RulePropertyId.IS_OR_IS_BELOW_OPERATOR, "IS_OR_IS_BELOW"),
             property(RulePropertyId.IS_OR_IS_BELOW_VALUE, "{\"path\":\"...\",\"value\":\"...\"}")),

        // Action submit dependency
        rule(FormApiModels.RuleId.SUBMIT_ACTION_DEPENDENCY,
             FormApiModels.RuleSemantics.APPLY_ACTION_REQUIRES_ALLOWED_ACTION_ID,
             property(RulePropertyId.SUBMIT_TYPE, "APPLY_ACTION"),
             property(RulePropertyId.ACTION_ID, "mustBeOneOf:allowedActionIds"),
             property(RulePropertyId.ACTION_DETAILS, "resolveVia:actionsEndpoint"),
             property(RulePropertyId.TARGET_STATUS, "resolveVia:statusesEndpoint")),

        // Canonical helpdesk admin settings
        rule(FormApiModels.RuleId.CANONICAL_SETTINGS_ACCESS,
             FormApiModels.RuleSemantics.CONFIGURATION_PERMISSION_GATES_SETTINGS_REFERENCES,
             property(RulePropertyId.AVAILABLE, "canonicalSettingsAccess=AVAILABLE"),
             property(RulePropertyId.CONFIGURATION_REQUIRED, "canonicalSettingsAccess=CONFIGURATION_REQUIRED"),
             property(RulePropertyId.UNAVAILABLE_ENDPOINTS, "ticketFieldsEndpoint,actionsEndpoint,statusesEndpoint:null")),

        // TicketAttribute dependency
        rule(FormApiModels.RuleId.TICKET_ATTRIBUTE_DEPENDENCY,
             FormApiModels.RuleSemantics.TICKET_ATTRIBUTE_REQUIRES_APPLY_ACTION,
             property(RulePropertyId.FIELD_TYPE, "TicketAttribute"),
             property(RulePropertyId.SUBMIT_TYPE, "APPLY_ACTION"),
             property(RulePropertyId.VISIBILITY, "ReadOnly"),
             property(RulePropertyId.MANDATORY, "false")),

        // Email field dependency
        rule(FormApiModels.RuleId.EMAIL_FIELD_DEPENDENCY,
             FormApiModels.RuleSemantics.EMAIL_FIELDS_REQUIRE_EMAIL_ACTION,
             property(RulePropertyId.FIELD_TYPE, "Email"),
             property(RulePropertyId.SUBMIT_TYPE, "APPLY_ACTION"),
             property(RulePropertyId.EMAIL_SENDING_ACTION, "requires:subject,from,to"),
             property(RulePropertyId.NON_EMAIL_ACTION, "emailFieldsNotAllowed")),

        // Public folder restrictions
        rule(FormApiModels.RuleId.PUBLIC_FOLDER_RESTRICTIONS,
             FormApiModels.RuleSemantics.PUBLIC_FOLDER_RESTRICTS_RECIPIENT_SELECTION,
             property(RulePropertyId.SHARING_MODE, "PUBLIC"),
             property(RulePropertyId.OWNER_FIELD, "OWNER with visibility Normal is not allowed"),
             property(RulePropertyId.RECIPIENT_FIELDS, "EMAIL_FROM,EMAIL_TO,EMAIL_CC,EMAIL_BCC with visibility Normal are not allowed"),
             property(RulePropertyId.EMAIL_SENDING_ACTION, "requires:EMAIL_FROM customDefaultValue")),

        // Manual escalation dependency
        rule(FormApiModels.RuleId.MANUAL_ESCALATION_DEPENDENCY,
             FormApiModels.RuleSemantics.MANUAL_ESCALATION_REQUIRES_RESOURCE_FIELD,
             property(RulePropertyId.ACTION_ID, Integer.toString(8)),
             property(RulePropertyId.REQUIRED_FIELD, Tickets.FIELD_RESOURCE_GUID.getKey()),
             property(RulePropertyId.SUBMIT_TYPE, "APPLY_ACTION")),

        // Ordered section collection updates
        rule(FormApiModels.RuleId.ORDERED_SECTIONS_UPDATE,
             FormApiModels.RuleSemantics.REPLACE_ORDERED_COLLECTION,
             property(RulePropertyId.SECTIONS, "completeOrderedCollection"),
             property(RulePropertyId.SET, "replacesEntireCollection"),
             property(RulePropertyId.PATCH_OMITTED, "unchanged"),
             property(RulePropertyId.PATCH_NULL, "invalid")),

        // Submit section visibility
        rule(FormApiModels.RuleId.SUBMIT_SECTION_VISIBILITY,
             FormApiModels.RuleSemantics.FIRST_VISIBLE_SUBMIT_SECTION_TERMINATES_FLOW,
             property(RulePropertyId.LATER_SECTIONS, "hidden"),
             property(RulePropertyId.APPLIES_AFTER, "firstVisibleSectionWithSubmitAction")),

        // Submit action requirement
        rule(FormApiModels.RuleId.SUBMIT_ACTION_REQUIRED,
             FormApiModels.RuleSemantics.AT_LEAST_ONE_SUBMIT_ACTION,
             property(RulePropertyId.SUBMIT_TYPE, "CREATE_TICKET|APPLY_ACTION|NOTIFY_TASK_PLANNER"),
             property(RulePropertyId.ACTION_DETAILS, "atLeastOneSectionActionRequired")),

        // CreateTicket content requirement
        rule(FormApiModels.RuleId.CREATE_TICKET_CONTENT_REQUIRED,
             FormApiModels.RuleSemantics.CREATE_TICKET_REQUIRES_SUBJECT_OR_TEXT,
             property(RulePropertyId.SUBMIT_TYPE, "CREATE_TICKET"),
             property(RulePropertyId.REQUIRED_FIELD, "subject or applyToTicketText=true"))
    );
    // Projects each definition in catalog order; the result is unmodifiable, so callers cannot
    // reorder or extend the published rule list.
    List<FormApiModels.FormCapabilityRule> apiRules = new ArrayList<>(rules.size());
    rules.forEach(rule -> apiRules.add(rule.toApiRule()));
    return List.copyOf(apiRules);
  }

  /**
   * Builds one rule from its properties in argument order and rejects a repeated key within that
   * rule. The check scans the properties accepted so far and compares enum identity, so n
   * properties take up to n(n-1)/2 comparisons; the largest rules here have four properties, which
   * makes six.
   */
  @Nonnull
  private static RuleDefinition rule(@Nonnull FormApiModels.RuleId id,
                                     @Nonnull FormApiModels.RuleSemantics semantics,
                                     @Nonnull RuleProperty... properties) {
    List<RuleProperty> values = new ArrayList<>(properties.length);
    for (RuleProperty property : properties) {
      // Example: rule(X, S, property(SET, "a"), property(SET, "b")) fails on the second property
      // with "Duplicate capability property: SET" before anything is returned.
      if (values.stream().anyMatch(value -> value.id() == property.id())) {
        throw new IllegalStateException("Duplicate capability property: " + property.id());
      }
      values.add(property);
    }
    // The stored list is an unmodifiable copy, so the definition cannot change after the duplicate
    // check.
    return new RuleDefinition(id, semantics, List.copyOf(values));
  }

  /**
   * Thin factory that keeps the catalog entries compact; it performs no validation and leaves
   * duplicate detection to rule().
   */
  @Nonnull
  private static RuleProperty property(@Nonnull RulePropertyId id, @Nonnull String value) {
    return new RuleProperty(id, value);
  }
}
