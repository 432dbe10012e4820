/*
 * Declares the records and enums that the forms web API exchanges. These are full form definitions
 * with nested sections, fields, submit actions and condition blocks, plus summaries, pages,
 * folders and capability descriptions. Every nested type is public and marked @JsonData; the outer
 * class only groups them and cannot be instantiated. FormApiMapper converts the definition types
 * to and from the helpdesk domain objects, and it decides how nulls, data URIs and submit codes
 * are handled.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable, transport-neutral records.
 */
@InternalApi
public final class FormApiModels {

  private FormApiModels() {
  }

  /**
   * Held as integer codes in the domain. FormApiMapper maps CREATE_TICKET to 1, APPLY_ACTION to 2
   * and NOTIFY_TASK_PLANNER to 3, so those codes, not the order of the constants, tie stored forms
   * to these values.
   */
  @JsonData
  public enum SubmitType {
    CREATE_TICKET,
    APPLY_ACTION,
    NOTIFY_TASK_PLANNER
  }

  /**
   * iconDataUri is null both when the form has no icon and when it was exported without assets. On
   * import, linkPresetFieldKeys are sanitized against the resulting sections. A null submitType
   * fails in the mapper's requireNonNull.
   */
  @JsonData
  public record FormDefinition(@Nonnull GUID id, @Nonnull String name, @Nullable String title,
                               @Nonnull GUID parentFolderId, boolean activated, boolean showOnStartPage,
                               boolean useFormLogo, int maxAttachmentSizeMb,
                               @Nullable String startPageLinkName, @Nullable String startPageLinkDescription,
                               @Nullable String submitButtonLabel,
                               @Nonnull List<@Nonnull String> linkPresetFieldKeys, @Nullable String iconDataUri,
                               @Nonnull SubmitType submitType,
                               @Nonnull List<@Nonnull FormSectionDefinition> sections) {
  }

  /**
   * hasIcon only signals that an icon exists; the icon data itself is available only from a full
   * definition.
   */
  @JsonData
  public record FormSummary(@Nonnull GUID id, @Nonnull String name, @Nullable String title,
                            @Nonnull GUID parentFolderId, boolean activated, boolean showOnStartPage,
                            boolean hasIcon, @Nonnull SubmitType submitType) {
  }

  /**
   * hasMore is a stored component, not derived from totalCount, start and limit, so whoever builds
   * a page must keep the four consistent.
   */
  @JsonData
  public record FormPage(@Nonnull List<@Nonnull FormSummary> items, int totalCount, int start, int limit,
                         boolean hasMore) {
  }

  @JsonData
  public record FolderSummary(@Nonnull GUID id, @Nullable GUID parentId, @Nonnull String name,
                              @Nonnull FolderSharingMode sharingMode) {
  }

  @JsonData
  public record FormSectionDefinition(@Nullable String title, @Nullable String label,
                                      @Nonnull List<@Nonnull FormFieldDefinition> fields,
                                      @Nonnull List<@Nonnull FormSubmitActionDefinition> actions,
                                      @Nonnull List<@Nonnull FormConditionBlockDefinition> conditions) {
  }

  /**
   * Components marked non-null are still tolerated as null on import: null visibility,
   * labelSetting and values become Normal, HIDE and an empty map. imageDataUri must be a base64
   * data URI of an allowed image type. key may not be the manual ticket-link key, and Ticket-type
   * keys must pass the mapper's ticket field checks.
   */
  @JsonData
  public record FormFieldDefinition(@Nonnull String key, @Nullable String label,
                                    @Nonnull FormField.FormFieldType fieldType, @Nonnull String fieldDataType,
                                    @Nullable List<@Nonnull String> selectOptions, @Nullable String selectFilter,
                                    boolean applyToTicketText, boolean includeLabelInInquiry, boolean mandatory,
                                    @Nonnull FormField.FormFieldVisibility visibility,
                                    @Nonnull FormField.FormLabelSetting labelSetting,
                                    boolean customDefaultValue, @Nullable String defaultValue,
                                    @Nullable String placeholder,
                                    @Nonnull Map<@Nonnull String, @Nonnull String> values,
                                    @Nullable String imageDataUri) {
  }

  @JsonData
  public record FormConditionBlockDefinition(@Nonnull List<@Nonnull FormConditionDefinition> conditions) {
  }

  /**
   * fieldKey is checked against the manual ticket-link key in both conversion directions.
   */
  @JsonData
  public record FormConditionDefinition(@Nonnull String fieldKey, @Nonnull FieldOperator operator, @Nullable String value,
                                        boolean forTicketValue) {
  }

  /**
   * actionId is a nullable Integer, copied as-is to and from the domain.
   */
  @JsonData
  public record FormSubmitActionDefinition(int type, @Nullable String afterExecutionText, @Nullable Integer actionId) {
  }

  @JsonData
  public record FormCapabilities(@Nonnull List<@Nonnull SubmitType> submitTypes,
                                 @Nonnull List<@Nonnull String> standardFieldDataTypes,
                                 @Nonnull List<@Nonnull String> uiFieldDataTypes,
                                 @Nonnull List<@Nonnull String> emailFieldDataTypes,
                                 @Nonnull List<@Nonnull FieldReference> ticketAttributes,
                                 @Nonnull List<@Nonnull String> allowedTicketFieldKeys,
                                 @Nonnull List<@Nonnull Integer> allowedActionIds,
                                 @Nonnull Map<@Nonnull String, @Nonnull List<@Nonnull FieldOperator>> operatorsByFieldDataType,
                                 @Nullable String ticketFieldsEndpoint, @Nullable String actionsEndpoint,
                                 @Nullable String statusesEndpoint,
                                 @Nonnull CanonicalSettingsAccess canonicalSettingsAccess) {
  }

  @JsonData
  public record FormCapabilityDocumentation(@Nonnull List<@Nonnull FormCapabilityRule> rules,
                                            @Nonnull List<@Nonnull FormCapabilityExample> examples) {
  }

  @JsonData
  public enum CanonicalSettingsAccess {
    AVAILABLE,
    CONFIGURATION_REQUIRED
  }

  @JsonData
  public enum RuleId {
    SECTION_CONDITIONS("section-conditions"),
    CONDITION_ORDERING("condition-ordering"),
    SELECT_VALUE_ENCODING("select-value-encoding"),
    SUBMIT_ACTION_DEPENDENCY("submit-action-dependency"),
    CANONICAL_SETTINGS_ACCESS("canonical-settings-access"),
    TICKET_ATTRIBUTE_DEPENDENCY("ticket-attribute-dependency"),
    EMAIL_FIELD_DEPENDENCY("email-field-dependency"),
    PUBLIC_FOLDER_RESTRICTIONS("public-folder-restrictions"),
    MANUAL_ESCALATION_DEPENDENCY("manual-escalation-dependency"),
    ORDERED_SECTIONS_UPDATE("ordered-sections-update"),
    SUBMIT_SECTION_VISIBILITY("submit-section-visibility"),
    SUBMIT_ACTION_REQUIRED("submit-action-required"),
    CREATE_TICKET_CONTENT_REQUIRED("create-ticket-content-required");

    /**
     * Kebab-case string kept apart from the Java name. wireValue() returns it, while name() still
     * gives the constant name.
     */
    private final String wireValue;

    RuleId(@Nonnull String wireValue) {
      this.wireValue = wireValue;
    }

    @Nonnull
    public String wireValue() {
      return wireValue;
    }
  }

  /**
   * Independent of RuleId: no member here maps a semantics constant to a rule id, and
   * FormCapabilityRule takes its id as a plain String.
   */
  @JsonData
  public enum RuleSemantics {
    OR_OF_AND,
    PRIOR_SECTION_FOR_CREATE,
    JSON_SELECT_OPTION,
    APPLY_ACTION_REQUIRES_ALLOWED_ACTION_ID,
    CONFIGURATION_PERMISSION_GATES_SETTINGS_REFERENCES,
    TICKET_ATTRIBUTE_REQUIRES_APPLY_ACTION,
    EMAIL_FIELDS_REQUIRE_EMAIL_ACTION,
    PUBLIC_FOLDER_RESTRICTS_RECIPIENT_SELECTION,
    MANUAL_ESCALATION_REQUIRES_RESOURCE_FIELD,
    REPLACE_ORDERED_COLLECTION,
    FIRST_VISIBLE_SUBMIT_SECTION_TERMINATES_FLOW,
    AT_LEAST_ONE_SUBMIT_ACTION,
    CREATE_TICKET_REQUIRES_SUBJECT_OR_TEXT
  }

  @JsonData
  public record FieldReference(@Nonnull String key, @Nonnull String fieldDataType) {
  }

  @JsonData
  public record FormCapabilityRule(@Nonnull String id, @Nonnull RuleSemantics semantics,
                                   @Nonnull List<@Nonnull FormCapabilityProperty> properties) {
  }

  @JsonData
  public record FormCapabilityProperty(@Nonnull String key, @Nonnull String value) {
  }

  @JsonData
  public record FormCapabilityExample(@Nonnull String id, @Nonnull String description,
                                      @Schema(description = "JSON-compatible form fragment; symbolic references are resolved from capabilities",
                                              example = FormCapabilityExampleCatalog.SWAGGER_PAYLOAD_EXAMPLE) @Nonnull
                                      Map<@Nonnull String, @Nonnull Object> payload) {
  }
}
