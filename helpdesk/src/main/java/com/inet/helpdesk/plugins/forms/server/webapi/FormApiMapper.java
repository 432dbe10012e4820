/*
 * Translates helpdesk form objects (HDForm with its sections, fields, submit actions and condition
 * blocks) into the web API records of FormApiModels, and back again. Outbound calls walk the form
 * from the top down, and they can leave out icon and field-image data when includeAssets is false.
 * Inbound calls rebuild the domain tree: they validate each field key and condition key, and they
 * decode every data URI into an in-memory IconProvider. Each top-level inbound call creates one
 * AssetBudget and passes it down, so the form icon and all field images share one total size
 * limit. Submit types are integers 1 to 3 in the domain and SubmitType constants in the API.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.FormCondition;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimits;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts between transport-neutral API records and existing domain objects.
 */
final class FormApiMapper {

  /**
   * Read once and shared. Every AssetBudget and the encoded-length check in icon use this same
   * instance, so the per-entry and total caps all come from FormArchiveLimits.defaults().
   */
  private static final FormArchiveLimits ASSET_LIMITS = FormArchiveLimits.defaults();

  /**
   * Checked against the MIME type after it has been lower-cased, so the entries must stay lower
   * case. A type that is not listed here makes icon reject the data URI.
   */
  private static final Set<String> ALLOWED_IMAGE_MIME_TYPES = Set.of("image/bmp", "image/gif", "image/x-icon",
                                                                     "image/jp2", "image/jpeg", "image/png",
                                                                     "image/svg+xml", "image/webp");

  private FormApiMapper() {
  }

  /**
   * Full export: the icon and every field image are emitted as data URIs.
   */
  @Nonnull
  static FormApiModels.FormDefinition toDefinition(@Nonnull HDForm form) {
    return toDefinition(form, true);
  }

  /**
   * With includeAssets false, the icon data URI is null and the flag reaches every section and
   * field, so field images are dropped too. The submit type goes through submitType(int), which
   * throws for any stored code other than 1, 2 or 3.
   */
  @Nonnull
  static FormApiModels.FormDefinition toDefinition(@Nonnull HDForm form, boolean includeAssets) {
    Objects.requireNonNull(form, "form");
    return new FormApiModels.FormDefinition(form.getId(), form.getName(), form.getTitle(), form.getParentFolderId(),
                                            form.isActivated(), form.isShowOnStartPage(), form.isUseFormLogo(),
                                            form.getMaxAttachmentSizeMb(), form.getStartPageLinkName(),
                                            form.getStartPageLinkDescription(), form.getSubmitButtonLabel(),
                                            form.getLinkPresetFieldKeys(), includeAssets ? form.getIconAsDataUri() : null,
                                            submitType(form.getSubmitType()),
                                            form.getSections().stream().map(section -> toSection(section, includeAssets))
                                                .toList());
  }

  /**
   * Lighter listing view. hasIcon only reports whether an icon exists, so no image data is
   * encoded. The submit type is converted the same way as in toDefinition.
   */
  @Nonnull
  static FormApiModels.FormSummary toSummary(@Nonnull HDForm form) {
    Objects.requireNonNull(form, "form");
    return new FormApiModels.FormSummary(form.getId(), form.getName(), form.getTitle(), form.getParentFolderId(),
                                         form.isActivated(), form.isShowOnStartPage(), form.getIcon() != null,
                                         submitType(form.getSubmitType()));
  }

  /**
   * Builds a new form from a definition. The icon is decoded and charged to a fresh AssetBudget
   * before any section is converted. The sections then charge the same budget in list order, so a
   * large icon leaves less room for field images. Preset keys are sanitized against the converted
   * sections, not the raw definition. Any invalid field, condition, data URI or submit type aborts
   * the whole conversion with IllegalArgumentException. The HDForm constructor takes name before
   * id, and parent folder before title.
   */
  @Nonnull
  static HDForm toDomain(@Nonnull FormApiModels.FormDefinition definition) {
    Objects.requireNonNull(definition, "definition");
    var assetBudget = new AssetBudget(ASSET_LIMITS);
    IconProvider icon = icon(definition.iconDataUri(), assetBudget);
    List<FormSection> sections = definition.sections().stream().map(section -> toDomain(section, assetBudget)).toList();
    List<String> presetKeys = HDForm.sanitizeLinkPresetFieldKeys(definition.linkPresetFieldKeys(), sections);
    return new HDForm(definition.name(), definition.id(), definition.parentFolderId(), definition.title(),
                      sections, definition.activated(), icon, submitType(definition.submitType()),
                      definition.showOnStartPage(), definition.startPageLinkName(),
                      definition.startPageLinkDescription(), definition.useFormLogo(), definition.submitButtonLabel(),
                      definition.maxAttachmentSizeMb(), presetKeys);
  }

  /**
   * Converts a definition onto one existing form.
   *
   * <p>If {@code preserveIcon} is set, the persisted icon is kept instead of the definition's
   * {@code iconDataUri}. If {@code preserveSections} is set, the persisted sections are kept instead
   * of the definition's sections.
   */
  @Nonnull
  static HDForm toDomain(@Nonnull FormApiModels.FormDefinition definition, @Nullable IconProvider persistedIcon,
                         @Nonnull List<@Nonnull FormSection> persistedSections, boolean preserveIcon,
                         boolean preserveSections) {
    Objects.requireNonNull(definition, "definition");
    Objects.requireNonNull(persistedSections, "persistedSections");
    // A preserved icon or preserved sections are neither decoded nor charged, so only the parts
    // taken from the definition count against this budget. Persisted sections also skip the field
    // and condition key checks.
    var assetBudget = new AssetBudget(ASSET_LIMITS);
    IconProvider icon = preserveIcon ? persistedIcon : icon(definition.iconDataUri(), assetBudget);
    List<FormSection> sections = preserveSections
        ? persistedSections
        : definition.sections().stream().map(section -> toDomain(section, assetBudget)).toList();
    // Sanitized against whichever sections were chosen. With preserveSections set, the
    // definition's preset keys are checked against the persisted sections.
    List<String> presetKeys = HDForm.sanitizeLinkPresetFieldKeys(definition.linkPresetFieldKeys(), sections);
    return new HDForm(definition.name(), definition.id(), definition.parentFolderId(), definition.title(),
                      sections, definition.activated(), icon, submitType(definition.submitType()),
                      definition.showOnStartPage(), definition.startPageLinkName(),
                      definition.startPageLinkDescription(), definition.useFormLogo(), definition.submitButtonLabel(),
                      definition.maxAttachmentSizeMb(), presetKeys);
  }

  /**
   * Public entry point that always includes field images.
   */
  @Nonnull
  static FormApiModels.FormSectionDefinition toSection(@Nonnull FormSection section) {
    return toSection(section, true);
  }

  /**
   * Actions and conditions carry no binary data, so only the fields receive includeAssets.
   */
  @Nonnull
  private static FormApiModels.FormSectionDefinition toSection(@Nonnull FormSection section, boolean includeAssets) {
    return new FormApiModels.FormSectionDefinition(section.getTitle(), section.getLabel(),
                                                   section.getFields().stream()
                                                       .map(field -> toField(field, includeAssets)).toList(),
                                                   section.getActions().stream().map(FormApiMapper::toAction)
                                                       .toList(),
                                                   section.getConditions().stream()
                                                       .map(FormApiMapper::toConditionBlock).toList());
  }

  @Nonnull
  static FormApiModels.FormFieldDefinition toField(@Nonnull FormField field) {
    return toField(field, true);
  }

  @Nonnull
  private static FormApiModels.FormFieldDefinition toField(@Nonnull FormField field, boolean includeAssets) {
    // The image is encoded only when assets are wanted and the field has one; otherwise the record
    // gets null. A field without an image also gets null, so a null imageDataUri does not prove
    // that the field lacks an image.
    String imageDataUri = includeAssets && field.getImage() != null ? field.getImage().getAsDataUri() : null;
    var definition = new FormApiModels.FormFieldDefinition(field.getKey(), field.getLabel(),
                                                           field.getFormFieldType(), field.getFieldDataType(),
                                                           field.getSelect_options(), field.getSelect_filter(),
                                                           field.isApplyToTicketText(),
                                                           field.isIncludeLabelInInquiry(),
                                                           field.isMandatory(), field.getVisibility(),
                                                           field.getLabelSetting(), field.isCustomDefaultValue(),
                                                           field.getDefaultValue(), field.getPlaceholder(),
                                                           field.getValues(), imageDataUri);
    return definition;
  }

  /**
   * Plain copy of type, text and action id; neither direction validates these values.
   */
  @Nonnull
  static FormApiModels.FormSubmitActionDefinition toAction(@Nonnull FormSubmitAction action) {
    return new FormApiModels.FormSubmitActionDefinition(action.getType(), action.getAfterExecutionText(),
                                                        action.getActionId());
  }

  /**
   * Each condition goes through toCondition. A single manual ticket-link condition therefore makes
   * the whole block fail, and with it toSection and toDefinition.
   */
  @Nonnull
  static FormApiModels.FormConditionBlockDefinition toConditionBlock(@Nonnull AndBlock block) {
    return new FormApiModels.FormConditionBlockDefinition(block.getConditions().stream()
                                                              .map(FormApiMapper::toCondition).toList());
  }

  @Nonnull
  static FormApiModels.FormConditionDefinition toCondition(@Nonnull FormCondition condition) {
    // The manual ticket-link key is refused on export as well as on import, so a stored form
    // holding such a condition cannot be converted in either direction.
    if (isManualTicketLinkKey(condition.getFieldKey())) {
      throw new IllegalArgumentException("Manual ticket-link fields are not supported in Forms conditions: "
                                         + condition.getFieldKey());
    }
    return new FormApiModels.FormConditionDefinition(condition.getFieldKey(), condition.getOperator(),
                                                     condition.getValue(), condition.isForTicketValue());
  }

  /**
   * A section converted on its own gets its own budget. Its images are limited on their own, not
   * against a form-wide total.
   */
  @Nonnull
  static FormSection toDomain(@Nonnull FormApiModels.FormSectionDefinition section) {
    return toDomain(section, new AssetBudget(ASSET_LIMITS));
  }

  @Nonnull
  private static FormSection toDomain(@Nonnull FormApiModels.FormSectionDefinition section,
                                      @Nonnull AssetBudget assetBudget) {
    List<FormField> fields = section.fields().stream().map(field -> toDomain(field, assetBudget)).toList();
    List<FormSubmitAction> actions = section.actions().stream().map(FormApiMapper::toDomain).toList();
    List<AndBlock> conditions = section.conditions().stream().map(FormApiMapper::toDomain).toList();
    return new FormSection(section.title(), section.label(), fields, actions, conditions);
  }

  /**
   * A standalone field conversion charges its image to a new budget, so only the per-entry and
   * total limits for that one image apply.
   */
  @Nonnull
  static FormField toDomain(@Nonnull FormApiModels.FormFieldDefinition field) {
    return toDomain(field, new AssetBudget(ASSET_LIMITS));
  }

  @Nonnull
  private static FormField toDomain(@Nonnull FormApiModels.FormFieldDefinition field, @Nonnull AssetBudget assetBudget) {
    // Runs before the image is decoded, so a rejected key fails without spending decode work or
    // budget.
    validateTicketField(field);
    IconProvider image = icon(field.imageDataUri(), assetBudget);
    // The record marks visibility, label setting and values as non-null, but null is still
    // tolerated here. Null visibility becomes Normal, a null label setting becomes HIDE, and null
    // values (below) become an empty map.
    FormField.FormFieldVisibility visibility = field.visibility() == null
        ? FormField.FormFieldVisibility.Normal
        : field.visibility();
    FormField.FormLabelSetting labelSetting = field.labelSetting() == null
        ? FormField.FormLabelSetting.HIDE
        : field.labelSetting();
    Map<String, String> values = field.values() == null ? Map.of() : field.values();
    return new FormField(field.key(), field.fieldType(), field.fieldDataType(), field.selectOptions(),
                         field.selectFilter(), field.applyToTicketText(), field.includeLabelInInquiry(),
                         field.mandatory(), visibility, labelSetting,
                         field.customDefaultValue(), field.defaultValue(), field.placeholder(), field.label(),
                         values, image);
  }

  @Nonnull
  static FormSubmitAction toDomain(@Nonnull FormApiModels.FormSubmitActionDefinition action) {
    return new FormSubmitAction(action.type(), action.afterExecutionText(), action.actionId());
  }

  /**
   * Conditions are mapped one by one through the condition overload, so the link-key check applies
   * to each of them.
   */
  @Nonnull
  static AndBlock toDomain(@Nonnull FormApiModels.FormConditionBlockDefinition block) {
    return new AndBlock(block.conditions().stream().map(FormApiMapper::toDomain).toList());
  }

  @Nonnull
  static FormCondition toDomain(@Nonnull FormApiModels.FormConditionDefinition condition) {
    if (isManualTicketLinkKey(condition.fieldKey())) {
      throw new IllegalArgumentException("Manual ticket-link fields are not supported in Forms conditions: "
                                         + condition.fieldKey());
    }
    return new FormCondition(condition.fieldKey(), condition.operator(), condition.value(),
                             condition.forTicketValue());
  }

  /**
   * Enforces the key rules for incoming fields before anything else about the field is converted.
   */
  private static void validateTicketField(@Nonnull FormApiModels.FormFieldDefinition field) {
    String key = field.key();
    // The manual ticket-link key is refused for every field type, not only for Ticket fields.
    if (isManualTicketLinkKey(key)) {
      throw new IllegalArgumentException("Manual ticket-link fields are not supported in Forms: " + key);
    }
    // Ticket fields other than special_ticket_text must pass every check. The key must be a known
    // ticket field. Its definition and edit definition must exist, and the edit definition must be
    // standalone. Except for the owner field, it must also be available for system components. For
    // example, a Ticket field with a key unknown to Tickets throws here.
    if (field.fieldType() == FormField.FormFieldType.Ticket && !key.equals("special_ticket_text")) {
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(key);
      // The null checks on the definition and its edit definition come before any call on them.
      // The owner key is exempt only from the system-components test.
      if (!isTicketFieldKey(key) || definition == null || definition.getEditDefinition() == null
          || !definition.getEditDefinition().isStandaloneEditDefinition()
          || (!key.equals(Tickets.FIELD_OWNER_GUID.getKey())
              && !definition.getEditDefinition().isAvailableForSystemComponents())) {
        throw new IllegalArgumentException("Ticket field is not available through the standalone Forms API: " + key);
      }
    }
  }

  private static boolean isManualTicketLinkKey(@Nonnull String key) {
    return Tickets.FIELD_LINKS.getKey().equals(key);
  }

  private static boolean isTicketFieldKey(@Nonnull String key) {
    // Scans the full ticket field list on every call.
    return Tickets.getAllTicketFields().stream().anyMatch(field -> field.getKey().equals(key));
  }

  /**
   * Parses a base64 data URI into an in-memory icon. A null input means no icon and no budget
   * charge.
   */
  @Nullable
  private static IconProvider icon(@Nullable String dataUri, @Nonnull AssetBudget assetBudget) {
    if (dataUri == null) {
      return null;
    }
    try {
      String lower = dataUri.toLowerCase(Locale.ROOT);
      // mimeEnd is the first ';' after the scheme, and base64Marker is the first ';base64,' in any
      // letter case. Example: for data:image/png;base64,AAAA both are 14, the type is image/png
      // and the payload is AAAA. Parameters are allowed, as in
      // data:image/png;charset=x;base64,..., where the marker lies after mimeEnd.
      int mimeEnd = dataUri.indexOf(';', "data:".length());
      int base64Marker = lower.indexOf(";base64,");
      // Refuses input without the data: prefix. That prefix is checked on the original string, so
      // the check is case-sensitive. Also refused: a missing ';', an empty type such as
      // data:;base64,... (mimeEnd is -1 or 5), a missing base64 marker, and a marker placed before
      // the type ends.
      if (!dataUri.startsWith("data:") || mimeEnd < "data:".length() + 1 || base64Marker < 0
          || base64Marker < mimeEnd) {
        throw new IllegalArgumentException("Icon data must be a base64 data URI.");
      }
      String mimeType = dataUri.substring("data:".length(), mimeEnd).toLowerCase(Locale.ROOT);
      if (!ALLOWED_IMAGE_MIME_TYPES.contains(mimeType)) {
        throw new IllegalArgumentException("Icon data MIME type is not allowed: " + mimeType);
      }
      String encoded = dataUri.substring(base64Marker + ";base64,".length());
      // Upper bound on one entry's encoded text, ceil(maxEntryBytes / 3) * 4. It is checked before
      // decoding, so oversized text is refused without allocating the decoded array. Example: with
      // a 1000-byte entry limit the bound is 1336 characters. That text can still decode to 1002
      // bytes, so charge enforces the exact decoded size.
      long maxEncodedLength = ((ASSET_LIMITS.getMaxEntryBytes() + 2L) / 3L) * 4L;
      if (encoded.length() > maxEncodedLength) {
        throw new IllegalArgumentException("Icon data exceeds the configured asset limit.");
      }
      // Base64.getDecoder() is the basic decoder, so whitespace, line breaks or URL-safe
      // characters make it throw IllegalArgumentException, which the catch below rewraps.
      byte[] data = Base64.getDecoder().decode(encoded);
      assetBudget.charge(data.length);
      // Each openStream call wraps the same decoded array in a new stream, so the icon can be read
      // any number of times.
      return new IconProvider() {

        @Override
        public InputStream openStream() {
          return new ByteArrayInputStream(data);
        }

        @Override
        public String getMimeType() {
          return mimeType;
        }
      };
    } catch (RuntimeException ex) {
      // Only the format error keeps its own message. MIME, size, budget and decoder errors all
      // surface as the generic valid-data-URI message, with the original exception as the cause.
      // Callers must inspect the cause to tell them apart.
      if (ex instanceof IllegalArgumentException ia && "Icon data must be a base64 data URI.".equals(ia.getMessage())) {
        throw ia;
      }
      throw new IllegalArgumentException("Icon data must be a valid base64 data URI.", ex);
    }
  }

  private static final class AssetBudget {

    private final FormArchiveLimits limits;

    private long totalBytes;

    AssetBudget(@Nonnull FormArchiveLimits limits) {
      this.limits = limits;
    }

    void charge(long bytes) {
      // Refuses an entry above the per-entry limit, a negative size, and any charge that would
      // push the total past the overall limit. The total test subtracts instead of adding, so
      // totalBytes + bytes cannot overflow. Example: with a limit of 10, a total of 9 and a charge
      // of 2, the test 9 > 8 refuses it and the total stays 9.
      if (bytes > limits.getMaxEntryBytes() || bytes < 0
          || totalBytes > limits.getMaxTotalEntryBytes() - bytes) {
        throw new IllegalArgumentException("Form image data exceeds the configured asset limit.");
      }
      totalBytes += bytes;
    }
  }

  /**
   * Domain codes 1, 2 and 3 map to the three submit types; any other stored code, including 0,
   * throws.
   */
  @Nonnull
  static FormApiModels.SubmitType submitType(int submitType) {
    return switch (submitType) {
      case 1 -> FormApiModels.SubmitType.CREATE_TICKET;
      case 2 -> FormApiModels.SubmitType.APPLY_ACTION;
      case 3 -> FormApiModels.SubmitType.NOTIFY_TASK_PLANNER;
      default -> throw new IllegalArgumentException("Unknown form submit type: " + submitType);
    };
  }

  /**
   * Inverse of submitType(int). The switch expression covers every constant with no default, so
   * adding a SubmitType constant stops this method from compiling until the new constant gets a
   * code. A null argument fails in requireNonNull.
   */
  static int submitType(@Nonnull FormApiModels.SubmitType submitType) {
    return switch (Objects.requireNonNull(submitType, "submitType")) {
      case CREATE_TICKET -> 1;
      case APPLY_ACTION -> 2;
      case NOTIFY_TASK_PLANNER -> 3;
    };
  }

}
