/*
 * Exposes ticket field settings as a web API resource: list, resolve and create build instances,
 * the framework fills the settable fields, and commit writes them back. Reading goes through the
 * constructor that copies a GenericFieldSetting from TicketFieldSettingsManager into public
 * fields, parsing stored strings into enums, records and booleans with fallbacks. Committing runs
 * the other way: completeProperties turns the public fields into the manager's flat string
 * property map, a chain of validations rejects changes the field may not take, then the manager
 * stores the map, and for the identifier field a configuration entry is written too. The existing
 * flag chooses between the update and create paths, and resourceKey holds the persisted key that
 * later commits and deletes compare against.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.user.model.UserFieldDefinitionNature;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.webapi.api.ApiErrorDetail;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API for system, custom, and open ticket fields.
 */
@ApiEndpoint(path = "/helpdesk/ticket-fields", title = "Ticket Fields")
@InternalApi
public final class TicketFieldEndpoint {

  /**
   * Serialized form of an empty translation map; defaultProperties stores it for labels and
   * descriptions, and propertiesForManagerValidation treats it like a missing label.
   */
  private static final String EMPTY_JSON_OBJECT = "{}";
  /**
   * Serialized form of an empty select option list, the starting value of selectstaticoptions in
   * the property map of a new field.
   */
  private static final String EMPTY_JSON_ARRAY = "[]";
  // maximum value reported for rating fields
  private static final int RATING_MAXIMUM = 10;

  /**
   * Public names for field settings types; each constant wraps one FieldSettingsType except other,
   * which wraps null and stands for stored fields whose type is the special TYPE_OTHER.
   */
  @JsonData
  public enum FieldType {

    Text(FieldSettingsType.TYPE_TEXT),
    SelectString(FieldSettingsType.TYPE_SELECT),
    DateTime(FieldSettingsType.TYPE_DATE_TIME),
    Date(FieldSettingsType.TYPE_DATE),
    Time(FieldSettingsType.TYPE_TIME),
    Boolean(FieldSettingsType.TYPE_BOOLEAN),
    Rating(FieldSettingsType.TYPE_RATING),
    Link(FieldSettingsType.TYPE_LINK),
    Double(FieldSettingsType.TYPE_DOUBLE),
    Number(FieldSettingsType.TYPE_NUMBER),
    Currency(FieldSettingsType.TYPE_CURRENCY),
    MultiLineText(FieldSettingsType.TYPE_MULTILINE_TEXT),
    /**
     * Because other has no settings type, the commit paths treat it apart: completeProperties
     * stores the literal type other, requireSupportedCustomFieldType rejects it, and manager
     * validation sees it as text.
     */
    other(null);

    @Nullable
    private final FieldSettingsType fieldSettingsType;

    FieldType(@Nullable FieldSettingsType fieldSettingsType) {
      this.fieldSettingsType = fieldSettingsType;
    }

    /**
     * Return the field settings type, or {@code null} for the non-settable 'other' read-model state.
     * @return the field settings type
     */
    public @Nullable FieldSettingsType toFieldSettingsType() {
      return fieldSettingsType;
    }

    /**
     * Reverse mapping used by the read constructor and by validateStructuralChanges. TYPE_OTHER is
     * checked first so it maps to other even though no constant wraps it; any other type without a
     * constant throws IllegalArgumentException, which makes reading that field fail.
     */
    static @Nonnull FieldType fromFieldSettingsType(@Nonnull FieldSettingsType type) {
      if (type == TicketFieldSettings.TYPE_OTHER) {
        return other;
      }
      for (FieldType candidate : values()) {
        if (candidate.fieldSettingsType == type) {
          return candidate;
        }
      }
      throw new IllegalArgumentException("Unmapped field-settings type: " + type);
    }
  }

  /**
   * Who may pick a select option; audienceValue and fromSelectOptions map it to and from the
   * stored audience strings, and any unknown stored string reads as SUPPORTER_AND_ENDUSER.
   */
  @JsonData
  public enum SelectAudience {
    SUPPORTER_ONLY,
    SUPPORTER_AND_ENDUSER
  }

  /**
   * Public select modes, stored as the integers 1, 2 and 3 by selectModeValue and read back by
   * fromSelectMode, which maps any other integer to NORMAL.
   */
  @JsonData
  public enum SelectMode {
    NORMAL,
    ALLOW_OWN,
    ALLOW_MULTI
  }

  /**
   * One translation entry; lists of these become the locale-to-text JSON object stored for labels
   * and descriptions, where a later duplicate locale overwrites an earlier one.
   */
  @JsonData
  public record LocalizedText(@Nonnull String locale, @Nonnull String value) {}

  /**
   * One static select option as a stored row holds it: value first, audience string second, then
   * any further metadata columns in order.
   */
  @JsonData
  public record SelectOptionSetting(@Nonnull String value, @Nonnull SelectAudience audience,
                                    @Nonnull List<String> metadata) {
    public SelectOptionSetting(@Nonnull String value, @Nonnull SelectAudience audience) {
      this(value, audience, List.of());
    }

    /**
     * Null metadata becomes an empty list and non-null metadata is copied with List.copyOf, so the
     * record never holds a null or mutable metadata list; List.copyOf throws on null elements.
     */
    public SelectOptionSetting {
      metadata = metadata == null ? List.of() : List.copyOf(metadata);
    }
  }

  /**
   * SQL source of a select field, written to and read from the usesqlconnection, sqlconnectionname
   * and sqlquery properties.
   */
  @JsonData
  public record SelectSqlSource(boolean enabled, @Nonnull String connectionName, @Nonnull String query) {
  }

  /**
   * Link target pattern and label, stored as linkPatternLink and linkPatternLabel;
   * completeProperties writes them only for custom link fields.
   */
  @JsonData
  public record LinkPattern(@Nonnull String pattern, @Nonnull String label) {
  }

  /**
   * Settable, but commit trims it, requires it in lower case and, for a stored field, rejects any
   * value other than resourceKey.
   */
  @Get
  @Set
  @Nullable
  private String key;

  /**
   * The no-argument constructor sets it, so every field created through create is custom; it
   * cannot be set from outside, and commitExisting compares it with the stored flag to notice that
   * the field changed meanwhile.
   */
  @Get
  private boolean custom;

  /**
   * Custom fields whose key TicketFieldSettings marks as an open field; deletePermanently refuses
   * them.
   */
  @Get
  private boolean openField;

  /**
   * Reported only; deletePermanently repeats the custom and open-field checks against the stored
   * setting instead of reading this flag.
   */
  @Get
  private boolean deletable;

  /**
   * validateStructuralChanges reads it: a field that cannot be deactivated may not be given HIDDEN
   * visibility.
   */
  @Get
  private boolean deactivatable;

  /**
   * Mirrors custom; the actual type-change gate in validateStructuralChanges tests custom
   * directly.
   */
  @Get
  private boolean typeChangeable;

  @Get
  private boolean selectModeChangeable;

  /**
   * Taken from the setting; in completeProperties a system field without it keeps its stored
   * default property and may not receive a new non-blank default of the same type.
   */
  @Get
  private boolean canConfigureDefault;

  @Get
  private boolean canConfigureTranslation;

  /**
   * True for custom fields and for system fields whose definition implements
   * ConfigurableMandatoryField; when false, validateStructuralChanges and validateCapabilities
   * reject any difference from the stored mandatory and editability values.
   */
  @Get
  private boolean canConfigureMandatory;

  /**
   * Required on commit: completeProperties answers null with a bad request naming the type path.
   */
  @Get
  @Set
  @Nullable
  private FieldType type;

  /**
   * Display type of the field's edit definition, or null when the manager has no definition for
   * the key or the definition has no edit definition.
   */
  @Get
  @Nullable
  private String editorType;

  /**
   * Operators of the matching ticket field's type in natural sort order; empty when neither a
   * ticket field nor a ticket attribute has this key.
   */
  @Get
  @Nonnull
  private List<@Nonnull FieldOperator> supportedOperators;

  @Get
  @Set
  @Nonnull
  private List<LocalizedText> labels;

  @Get
  @Set
  @Nonnull
  private List<LocalizedText> descriptions;

  /**
   * Stored as sortPrio and used by list as the first sort key, lower values first.
   */
  @Get
  @Set
  private int sortPriority;

  @Get
  @Set
  @Nullable
  private TicketFieldDefinition.FIELD_VISIBILITY visibility;

  @Get
  @Set
  private boolean supporterCanEdit;

  /**
   * End-user editability; the stored value is parsed with HIDDEN as fallback, and
   * completeProperties writes null as HIDDEN.
   */
  @Get
  @Set
  @Nullable
  private MandatoryFieldVO.MandatoryType enduserEditable;

  /**
   * End-user editability once a default exists; a missing stored value falls back to
   * enduserEditable, and both validators require it to equal enduserEditable when the field has no
   * default value.
   */
  @Get
  @Set
  @Nullable
  private MandatoryFieldVO.MandatoryType enduserEditableDefaultChange;

  @Get
  @Set
  private boolean mandatoryForDispatcher;

  @Get
  @Set
  private boolean mandatoryForResource;

  @Get
  @Set
  private boolean defaultMustBeChangedForDispatcher;

  @Get
  @Set
  private boolean defaultMustBeChangedForResource;

  /**
   * Public default value; for select fields it is the key inside the stored LocalizedKey JSON,
   * converted in both directions by publicDefaultValue and defaultValueFor.
   */
  @Get
  @Set
  @Nullable
  private String defaultValue;

  /**
   * Null on update leaves the stored mode in place; on create null is written as NORMAL. Only
   * custom select fields report it.
   */
  @Get
  @Set
  @Nullable
  private SelectMode selectMode;

  /**
   * Null on update keeps the stored options; on create null writes an empty option list.
   */
  @Get
  @Set
  @Nullable
  private List<SelectOptionSetting> selectOptions;

  /**
   * Null on update keeps the stored SQL source; on create null writes a disabled source with empty
   * connection name and query.
   */
  @Get
  @Set
  @Nullable
  private SelectSqlSource selectSql;

  /**
   * Null on update keeps the stored pattern; on create null writes empty link and label.
   */
  @Get
  @Set
  @Nullable
  private LinkPattern linkPattern;

  /**
   * Only valid for Date and DateTime, as validateTypeSpecificProperties enforces; on create null
   * is stored as false, on update null keeps the stored flag.
   */
  @Get
  @Set
  @Nullable
  private Boolean ignoreTimezone;

  /**
   * RATING_MAXIMUM for rating fields and null otherwise; it is computed on read and never stored.
   */
  @Get
  @Nullable
  private Integer ratingMaximum;

  /**
   * Kept in the configuration under DEFAULT_IDENTIFIER_SELECTION, not in the field settings; only
   * the identifier field accepts it, and a null value skips validation while
   * updateIdentifierSelection writes it as an empty string.
   */
  @Get
  @Set
  @Nullable
  private String defaultIdentifierSelection;

  /**
   * Write-only flag; validateStructuralChanges requires it to be true when the type or the select
   * mode changes.
   */
  @Set
  private boolean confirmDataLoss;

  /**
   * False for instances from create, true after the read constructor or a successful commitNew;
   * commit branches on it, and a permanent delete clears it again.
   */
  private boolean existing;

  /**
   * Key under which the setting was read or created; unlike key it cannot be set from outside, so
   * commitExisting compares the two to refuse renames.
   */
  private String resourceKey;

  /**
   * Defaults for a new custom field: every capability flag is true, the type is Text, visibility
   * SUPPORTER, supporter editing on and end-user access HIDDEN. resourceKey stays null until
   * commitNew succeeds, and the type-specific fields stay null so completeProperties writes its
   * creation defaults for them.
   */
  private TicketFieldEndpoint() {
    custom = true;
    openField = false;
    deletable = true;
    deactivatable = true;
    typeChangeable = true;
    selectModeChangeable = true;
    canConfigureDefault = true;
    canConfigureTranslation = true;
    canConfigureMandatory = true;
    supportedOperators = List.of();
    labels = List.of();
    descriptions = List.of();
    type = FieldType.Text;
    sortPriority = 0;
    visibility = TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER;
    supporterCanEdit = true;
    enduserEditable = MandatoryFieldVO.MandatoryType.HIDDEN;
    enduserEditableDefaultChange = MandatoryFieldVO.MandatoryType.HIDDEN;
    selectMode = null;
    selectOptions = null;
    ignoreTimezone = null;
    existing = false;
  }

  /**
   * Copies a stored setting into the public fields; specific properties are read as strings and
   * parsed with fallbacks, so a missing or malformed property yields a default instead of an
   * error. Type-specific fields are filled only for the types they belong to and stay null
   * otherwise.
   */
  private TicketFieldEndpoint(@Nonnull GenericFieldSetting setting, @Nonnull TicketFieldSettingsManager manager) {
    resourceKey = setting.getKey();
    key = resourceKey;
    custom = setting.isCustom();
    // Open fields are a subset of custom fields, so deletable is false for them even though they
    // are custom.
    openField = custom && TicketFieldSettings.isOpenFieldKey(resourceKey);
    deletable = custom && !openField;
    deactivatable = TicketFieldSettingsManager.canFieldBeDeactivated(resourceKey);
    typeChangeable = custom;
    selectModeChangeable = custom && setting.getType() == FieldSettingsType.TYPE_SELECT;
    canConfigureDefault = setting.canConfigureDefaultValue();
    canConfigureTranslation = setting.canConfigureTranslation();
    // System fields may configure mandatory settings only when the manager's definition for the
    // key implements ConfigurableMandatoryField.
    canConfigureMandatory = setting.isCustom()
                            || manager.getDefinitionForSetting(resourceKey) instanceof ConfigurableMandatoryField;
    type = FieldType.fromFieldSettingsType(setting.getType());
    // The definition is cast to TicketFieldDefinition; null passes the cast and leaves both edit
    // definition and editorType null.
    TicketFieldDefinition definition = (TicketFieldDefinition)manager.getDefinitionForSetting(resourceKey);
    FieldEditDefinition editDefinition = definition == null ? null : definition.getEditDefinition();
    editorType = editDefinition == null ? null : editDefinition.getDisplayType();
    supportedOperators = supportedOperators(resourceKey);
    labels = toLocalizedTexts(setting.getLabels(manager));
    descriptions = toLocalizedTexts(setting.getDescriptions(manager));
    sortPriority = setting.getSortPriority();
    visibility = enumValue(TicketFieldDefinition.FIELD_VISIBILITY.class,
                           setting.getSpecificProperty("ticketFieldVisibility"),
                           TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER);
    supporterCanEdit = booleanValue(setting.getSpecificProperty("supporterCanEdit"), true);
    enduserEditable = enumValue(MandatoryFieldVO.MandatoryType.class,
                                setting.getSpecificProperty("ticketFieldEnduserEditable"),
                                MandatoryFieldVO.MandatoryType.HIDDEN);
    // Without a stored default-change value it falls back to the end-user value just parsed, so
    // fields that never set it report both equal.
    enduserEditableDefaultChange = enumValue(MandatoryFieldVO.MandatoryType.class,
                                             setting.getSpecificProperty("ticketFieldEnduserEditableXDefaultChange"),
                                             enduserEditable);
    mandatoryForDispatcher = booleanValue(setting.getSpecificProperty("ticketFieldMandatoryDispatcher"), false);
    mandatoryForResource = booleanValue(setting.getSpecificProperty("ticketFieldMandatorySupporter"), false);
    defaultMustBeChangedForDispatcher = booleanValue(setting.getSpecificProperty("ticketFieldMandatoryDispatcherDefaultMustbeChanged"), false);
    defaultMustBeChangedForResource = booleanValue(setting.getSpecificProperty("ticketFieldMandatorySupporterDefaultMustbeChanged"), false);
    // For select fields the stored LocalizedKey JSON is reduced to its key; other types report the
    // stored text as is.
    defaultValue = publicDefaultValue(setting);
    selectMode = null;
    selectOptions = null;
    selectSql = null;
    linkPattern = null;
    ignoreTimezone = null;
    ratingMaximum = setting.getType() == FieldSettingsType.TYPE_RATING ? RATING_MAXIMUM : null;

    // Select details come from the CustomNature, so they are read only for custom select fields
    // with that nature; system select fields report them as null.
    if (setting.isCustom() && setting.getNature() instanceof CustomNature nature
      && setting.getType() == FieldSettingsType.TYPE_SELECT) {
      selectMode = fromSelectMode(nature.getSelectOptionsMode());
      selectOptions = fromSelectOptions(nature.getStaticValuesWithData());
      selectSql = fromSelectSql(setting);
    }
    if (setting.getType() == FieldSettingsType.TYPE_LINK) {
      linkPattern = fromLinkPattern(setting);
    }
    // Date and date-time fields read a missing timezone flag as false; all other types keep null,
    // which the type-specific validation requires on commit.
    if (setting.getType() == FieldSettingsType.TYPE_DATE || setting.getType() == FieldSettingsType.TYPE_DATE_TIME) {
      ignoreTimezone = booleanValue(setting.getSpecificProperty("fieldSettingsIgnoreTimezone"), false);
    }
    // Only the identifier field reports the configured default identifier selection, so other
    // fields never send it back by accident.
    if (Tickets.FIELD_IDENTIFIER.getKey().equals(resourceKey)) {
      defaultIdentifierSelection = ConfigurationManager.getInstance().getCurrent()
        .get(HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION);
    }
    // Marks the instance as persisted so commit takes the update path.
    existing = true;
  }

  /**
   * Looks the key up first among all ticket fields, then as a ticket attribute, and sorts the
   * operators so the response order does not depend on the set's iteration order.
   */
  private static @Nonnull List<@Nonnull FieldOperator> supportedOperators(@Nonnull String fieldKey) {
    Field<?> field = Tickets.getAllTicketFields().stream()
      .filter(candidate -> candidate.getKey().equals(fieldKey))
      .findFirst()
      .orElse(null);
    if (field == null) {
      field = Tickets.getAttributeByKey(fieldKey);
    }
    if (field == null) {
      return List.of();
    }
    return field.getFieldType().getSupportedOperators().stream().sorted().toList();
  }

  /**
   * Builds one instance per stored setting, optionally only custom ones, keeps those matching the
   * query in key or label text, and sorts by sortPriority then key ignoring case. Example: query '
   * Prio ' becomes 'prio' and keeps a field with key customprio or a label 'Priority'; two fields
   * with priority 0 and keys b and A come out as A, b.
   */
  @Get
  public static @Nonnull List<@Nonnull TicketFieldEndpoint> list(@Nullable String query,
                                                                @Nullable Boolean customOnly) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
    // Trimmed and lower-cased with the root locale; containsIgnoreCase lowers the compared texts
    // the same way. Null or blank means no filter.
    String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    // Null counts as false, so all settings are listed.
    boolean onlyCustom = Boolean.TRUE.equals(customOnly);
    return manager.getSettings().stream()
      .filter(setting -> !onlyCustom || setting.isCustom())
      .map(setting -> new TicketFieldEndpoint(setting, manager))
      .filter(endpoint -> matches(endpoint, normalizedQuery))
      .sorted(Comparator.comparingInt((TicketFieldEndpoint endpoint) -> endpoint.sortPriority)
        .thenComparing(endpoint -> endpoint.key == null ? "" : endpoint.key, String.CASE_INSENSITIVE_ORDER))
      .toList();
  }

  /**
   * Returns an unsaved instance with the defaults of the no-argument constructor; nothing is
   * stored until commit runs.
   */
  @Create
  public static @Nonnull TicketFieldEndpoint create() {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    return new TicketFieldEndpoint();
  }

  /**
   * Returns null when the manager has no setting with this key.
   */
  @Resolve
  public static @Nullable TicketFieldEndpoint resolve(@Nonnull String fieldKey) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
    GenericFieldSetting setting = manager.getSetting(fieldKey);
    return setting == null ? null : new TicketFieldEndpoint(setting, manager);
  }

  /**
   * Normalizes the key and stores it back so the response shows the trimmed value, checks the
   * identifier selection first because that check needs only the key, then branches on existing.
   * In preview mode both paths run every validation and return before any write.
   */
  @Commit
  public void commit(@Nonnull ApiPreviewMode previewMode) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
    String normalizedKey = normalizedKey();
    key = normalizedKey;
    validateIdentifierSelection(normalizedKey);
    if (existing) {
      commitExisting(manager, normalizedKey, previewMode);
    } else {
      commitNew(manager, normalizedKey, previewMode);
    }
  }

  /**
   * Delete action on the permanent sub-path; this overload only adds the configuration check and
   * supplies the manager instance.
   */
  @Action(path = "permanent", method = ApiHttpMethod.DELETE)
  public void deletePermanently(@Nullable Boolean confirmDataLoss, @Nonnull ApiPreviewMode previewMode) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    deletePermanently(TicketFieldSettingsManager.getInstance(), confirmDataLoss, previewMode);
  }

  /**
   * Checks run in order: confirmation, existence, custom, not an open field; preview returns after
   * them without deleting. Example: confirmDataLoss null or false gives a bad request for the
   * query parameter confirmDataLoss before the manager is consulted.
   */
  void deletePermanently(@Nonnull TicketFieldSettingsManager manager, @Nullable Boolean confirmDataLoss,
                         @Nonnull ApiPreviewMode previewMode) {
    requireConfirmation(Boolean.TRUE.equals(confirmDataLoss), "query", "confirmDataLoss");
    GenericFieldSetting current = manager.getSetting(resourceKey);
    if (current == null) {
      throw ApiException.notFound("ticket_field_not_found", "The ticket field no longer exists.");
    }
    if (!current.isCustom()) {
      throw ApiException.conflict("ticket_field_system_managed",
                                  "System-managed ticket fields cannot be permanently deleted.");
    }
    if (TicketFieldSettings.isOpenFieldKey(resourceKey)) {
      throw ApiException.conflict("ticket_field_open_field",
                                  "Open ticket fields cannot be permanently deleted.");
    }
    if (previewMode.isEnabled()) {
      return;
    }
    // managerFailure maps failures, so a message mentioning that data is still being deleted
    // becomes a conflict and other errors a 503.
    try {
      manager.deleteCustomSetting(resourceKey);
    } catch (RuntimeException exception) {
      throw managerFailure(exception);
    }
    // The instance counts as new again, so a later commit on it would go through commitNew.
    existing = false;
  }

  /**
   * Uses the current configuration; the other overload takes the Configuration as a parameter.
   */
  void commitExisting(@Nonnull TicketFieldSettingsManager manager, @Nonnull String normalizedKey,
                      @Nonnull ApiPreviewMode previewMode) {
    commitExisting(manager, normalizedKey, previewMode, ConfigurationManager.getInstance().getCurrent());
  }

  /**
   * Update path: refuses key changes, a vanished field or a changed custom flag, builds the full
   * property map from the stored one, validates it and stops there in preview. The stored map is
   * copied first so it can be written back if updating the identifier configuration fails after
   * the settings were already changed.
   */
  void commitExisting(@Nonnull TicketFieldSettingsManager manager, @Nonnull String normalizedKey,
                      @Nonnull ApiPreviewMode previewMode, @Nonnull Configuration configuration) {
    if (!Objects.equals(normalizedKey, resourceKey)) {
      throw ApiException.conflict("ticket_field_key_immutable",
                                  "The key of an existing ticket field cannot be changed.");
    }
    GenericFieldSetting current = manager.getSetting(resourceKey);
    if (current == null) {
      throw ApiException.notFound("ticket_field_not_found", "The ticket field no longer exists.");
    }
    // custom cannot be set through the API, so a mismatch means the stored field changed between
    // read and commit.
    if (current.isCustom() != custom) {
      throw ApiException.conflict("ticket_field_changed",
                                  "The ticket field changed while it was being edited.");
    }
    // Snapshot taken before completeProperties builds its own copy, so it still holds the
    // pre-change values for the rollback below.
    Map<String, String> originalProperties = new HashMap<>(current.toMap(manager));
    Map<String, String> properties = completeProperties(manager, current);
    validateStructuralChanges(manager, current);
    validateCapabilities(current);
    validateTypeSpecificProperties(current);
    // The manager validates an adjusted copy, so placeholders inserted there never reach
    // updateSetting.
    validateProperties(manager, normalizedKey, propertiesForManagerValidation(properties, previewMode), false);
    if (previewMode.isEnabled()) {
      return;
    }
    // Captured before any write and only for the identifier field, so the rollback can restore the
    // old selection.
    String previousIdentifierSelection = Tickets.FIELD_IDENTIFIER.getKey().equals(normalizedKey)
      ? configuration.get(HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION)
      : null;
    try {
      manager.updateSetting(normalizedKey, properties);
    } catch (RuntimeException exception) {
      throw managerFailure(exception);
    }
    // Second write: if the configuration update throws, the settings are restored to
    // originalProperties and the old selection is written back, null as empty string; a rollback
    // failure is attached as suppressed, and the first failure is rethrown through managerFailure.
    try {
      updateIdentifierSelection(normalizedKey, configuration);
    } catch (RuntimeException exception) {
      if (Tickets.FIELD_IDENTIFIER.getKey().equals(normalizedKey)) {
        try {
          manager.updateSetting(normalizedKey, originalProperties);
          configuration.put(HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION,
                            previousIdentifierSelection == null ? "" : previousIdentifierSelection);
        } catch (RuntimeException rollbackException) {
          // Throwable.addSuppressed rejects an exception suppressing itself, so the same instance
          // is skipped.
          if (rollbackException != exception) {
            exception.addSuppressed(rollbackException);
          }
        }
      }
      throw managerFailure(exception);
    }
  }

  /**
   * Create path: fails if the key is already taken, passes the key to checkKeysToDelete with
   * failures mapped by managerFailure, then builds, validates and, outside preview, adds the
   * field. resourceKey, key and existing change only after the add succeeds, so a failed create
   * leaves the instance new.
   */
  void commitNew(@Nonnull TicketFieldSettingsManager manager, @Nonnull String normalizedKey,
                 @Nonnull ApiPreviewMode previewMode) {
    if (manager.getSetting(normalizedKey) != null) {
      throw ApiException.conflict("ticket_field_key_exists",
                                  "A ticket field with this key already exists.");
    }
    try {
      manager.checkKeysToDelete(List.of(normalizedKey));
    } catch (RuntimeException exception) {
      throw managerFailure(exception);
    }
    Map<String, String> properties = completeProperties(manager, null);
    requireSupportedCustomFieldType(manager);
    validateTypeSpecificProperties();
    validateNewCapabilities(properties);
    validateProperties(manager, normalizedKey, propertiesForManagerValidation(properties, previewMode), true);
    if (previewMode.isEnabled()) {
      return;
    }
    try {
      manager.addNewCustomField(normalizedKey, properties);
    } catch (RuntimeException exception) {
      throw managerFailure(exception);
    }
    resourceKey = normalizedKey;
    key = normalizedKey;
    existing = true;
    // The selection is written only once the field exists; for any other key this call returns at
    // once.
    updateIdentifierSelection(normalizedKey);
  }

  /**
   * Builds the full property map sent to the manager: a new field starts from defaultProperties, a
   * stored one from a copy of its map, and the public fields overwrite the entries they own.
   * Entries a system field may not change keep their stored values, and for custom fields the
   * entries of other types are removed so a type change leaves no stale data.
   */
  private @Nonnull Map<String, String> completeProperties(@Nonnull TicketFieldSettingsManager manager,
                                                          @Nullable GenericFieldSetting current) {
    Map<String, String> properties = current == null ? defaultProperties() : new HashMap<>(current.toMap(manager));
    if (type == null) {
      throw ApiException.badRequest("ticket_field_type_required",
                                    "A ticket field type is required.", "body", "type");
    }
    properties.put("fieldsettingsKey", Objects.requireNonNull(key));
    properties.put("fieldsettingsIsCustom", Boolean.toString(custom));
    // The type entry is written for new and custom fields, and for system fields only when their
    // map already holds one.
    if (current == null || custom || properties.containsKey("type")) {
      FieldSettingsType dataType = type.toFieldSettingsType();
      // other has no settings type and is stored as the literal string other.
      properties.put("type", dataType != null ? dataType.toString() : "other");
    }
    properties.put("sortPrio", Integer.toString(sortPriority));

    // Written for new fields and custom fields that may configure them; a system field keeps its
    // stored entries here, even when its definition allows configuring them.
    if ((current == null || custom) && canConfigureMandatory) {
      properties.put("ticketFieldVisibility", enumName(visibility, TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER));
      properties.put("supporterCanEdit", Boolean.toString(supporterCanEdit));
      properties.put("ticketFieldEnduserEditable", enumName(enduserEditable, MandatoryFieldVO.MandatoryType.HIDDEN));
      properties.put("ticketFieldEnduserEditableXDefaultChange",
                     enumName(enduserEditableDefaultChange,
                              enduserEditable == null ? MandatoryFieldVO.MandatoryType.HIDDEN : enduserEditable));
      properties.put("ticketFieldMandatoryDispatcher", Boolean.toString(mandatoryForDispatcher));
      properties.put("ticketFieldMandatorySupporter", Boolean.toString(mandatoryForResource));
      properties.put("ticketFieldMandatoryDispatcherDefaultMustbeChanged",
                     Boolean.toString(defaultMustBeChangedForDispatcher));
      properties.put("ticketFieldMandatorySupporterDefaultMustbeChanged",
                     Boolean.toString(defaultMustBeChangedForResource));
    }

    // Labels and descriptions are always rewritten from the request lists; a malformed entry
    // yields a bad request naming labels or descriptions.
    properties.put("fieldsettingsLabel", toTranslationJson(labels, "labels"));
    properties.put("description", toTranslationJson(descriptions, "descriptions"));

    // For type other the settings type is null, so the map returns here without type-specific or
    // default handling.
    FieldSettingsType fieldType = !custom && type == FieldType.other ? null : type.toFieldSettingsType();
    if (fieldType == null) {
      return properties;
    }
    if (custom) {
      removeTypeSpecificPropertiesFor(properties, fieldType);
    }
    // Clears the default key of every settings type before the current type's key is written, so a
    // type change drops the old type's default; a system field with a locked default keeps its
    // stored key.
    if (current == null || custom || canConfigureDefault) {
      removeDefaultProperties(properties);
    }
    String defaultValuePropertyKey = fieldType.getDefaultValuePropertyKey();
    // No default is written when a system field's default is locked or the type has no default
    // key. A non-blank requested default is then a bad request, unless the stored type differs
    // from the requested one, in which case the requested default is not written.
    if ((current != null && !custom && !canConfigureDefault) || defaultValuePropertyKey == null) {
      boolean currentTypeKeepsDefault = current == null || Objects.equals(current.getType(), fieldType);
      if (currentTypeKeepsDefault && defaultValue != null && !defaultValue.isBlank()) {
        throw ApiException.badRequest("ticket_field_default_invalid",
                                      "The selected ticket field type does not support a default value.",
                                      "body", "defaultValue");
      }
    } else {
      // defaultValueFor wraps select defaults in LocalizedKey JSON; other types store the text
      // itself, with null as empty.
      properties.put(defaultValuePropertyKey, defaultValueFor(fieldType));
    }
    // Boolean defaults must be exactly true or false in lower case; blank means none. Example:
    // 'True' and 'yes' are rejected, 'false' is accepted.
    if (type == FieldType.Boolean && defaultValue != null && !defaultValue.isBlank()
      && !"true".equals(defaultValue) && !"false".equals(defaultValue)) {
      throw ApiException.badRequest("ticket_field_boolean_default_invalid",
                                    "The default value must be 'true' or 'false' for boolean fields.",
                                    "body", "defaultValue");
    }

    // On create each select part is always written; on update only the parts the request carries,
    // so null parts keep their stored entries.
    if (custom && fieldType == FieldSettingsType.TYPE_SELECT) {
      if (current == null || selectOptions != null) {
        properties.put("selectstaticoptions", toSelectOptionsJson(selectOptions));
      }
      if (current == null || selectMode != null) {
        properties.put("fieldSettingsSelectMode", Integer.toString(selectModeValue(selectMode)));
      }
      if (current == null || selectSql != null) {
        // A missing source on create becomes disabled with empty connection name and query.
        SelectSqlSource sql = selectSql == null
                              ? new SelectSqlSource(false, "", "")
                              : selectSql;
        properties.put("usesqlconnection", Boolean.toString(sql.enabled()));
        properties.put("sqlconnectionname", nullToEmpty(sql.connectionName()));
        properties.put("sqlquery", nullToEmpty(sql.query()));
      }
    }
    // Applies to custom and system date fields alike; on create null is stored as false.
    if ((fieldType == FieldSettingsType.TYPE_DATE || fieldType == FieldSettingsType.TYPE_DATE_TIME)
      && (current == null || ignoreTimezone != null)) {
      properties.put("fieldSettingsIgnoreTimezone", Boolean.toString(Boolean.TRUE.equals(ignoreTimezone)));
    }
    // Only custom link fields write the pattern; a system link field's pattern is checked for
    // equality in validateStructuralChanges instead.
    if (custom && fieldType == FieldSettingsType.TYPE_LINK && (current == null || linkPattern != null)) {
      LinkPattern pattern = linkPattern == null
                            ? new LinkPattern("", "")
                            : linkPattern;
      properties.put("linkPatternLink", nullToEmpty(pattern.pattern()));
      properties.put("linkPatternLabel", nullToEmpty(pattern.label()));
    }
    return properties;
  }

  /**
   * Starting map for a new field in insertion order: custom flag, sort priority, empty
   * translations and an empty, non-SQL select source in NORMAL mode. For any settable non-select
   * type completeProperties strips the select entries again, and it always adds key and type.
   */
  private @Nonnull Map<String, String> defaultProperties() {
    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("fieldsettingsIsCustom", "true");
    properties.put("sortPrio", Integer.toString(sortPriority));
    properties.put("fieldsettingsLabel", EMPTY_JSON_OBJECT);
    properties.put("description", EMPTY_JSON_OBJECT);
    properties.put("selectstaticoptions", EMPTY_JSON_ARRAY);
    properties.put("fieldSettingsSelectMode", Integer.toString(selectModeValue(SelectMode.NORMAL)));
    properties.put("usesqlconnection", "false");
    properties.put("sqlconnectionname", "");
    properties.put("sqlquery", "");
    return properties;
  }

  /**
   * Runs the manager's own validation and turns its result into API errors: ApiException passes
   * through, IllegalArgumentException becomes a generic bad request, other runtime failures go
   * through managerFailure. Only messages of type Invalid count; each becomes a body detail whose
   * path comes from publicPropertyPath, and any such detail fails the request with status 400.
   */
  static void validateProperties(@Nonnull TicketFieldSettingsManager manager, @Nonnull String normalizedKey,
                                 @Nonnull Map<String, String> properties, boolean willBeNew) {
    List<ConfigValidationMsg> messages;
    try {
      messages = manager.validate(normalizedKey, properties, willBeNew);
    } catch (ApiException exception) {
      throw exception;
    } catch (IllegalArgumentException exception) {
      throw ApiException.badRequest("ticket_field_invalid",
                                    "The ticket field properties are invalid.", "body", null);
    } catch (RuntimeException exception) {
      throw managerFailure(exception);
    }
    List<@Nonnull ApiErrorDetail> details = messages.stream()
      .filter(message -> message.getType() == ConfigValidationMsg.Type.Invalid)
      .map(message -> new ApiErrorDetail("body", publicPropertyPath(message.getKey()),
                                         "ticket_field_invalid", message.getMsg()))
      .toList();
    if (!details.isEmpty()) {
      throw new ApiException(400, "ticket_field_validation_failed",
                             "The ticket field properties are invalid.", details, null);
    }
  }

  /**
   * Overload without a preview mode; it adjusts the map as a non-preview commit would.
   */
  static @Nonnull Map<String, String> propertiesForManagerValidation(@Nonnull Map<String, String> properties) {
    return propertiesForManagerValidation(properties, ApiPreviewMode.DISABLED);
  }

  /**
   * Copies the map and patches only the copy: an empty or missing label map gets a placeholder
   * default label, so stored labels stay empty while the manager sees one. Type other is validated
   * as text, and in preview select fields are validated with SQL switched off and an empty query.
   */
  static @Nonnull Map<String, String> propertiesForManagerValidation(@Nonnull Map<String, String> properties,
                                                                     @Nonnull ApiPreviewMode previewMode) {
    Map<String, String> validationProperties = new HashMap<>(properties);
    String labels = validationProperties.get("fieldsettingsLabel");
    if (labels == null || EMPTY_JSON_OBJECT.equals(labels) || "".equals(labels)) {
      validationProperties.put("fieldsettingsLabel", "{\"default\":\"_\"}");
    }
    // Example: a system field stored as other is validated as TYPE_TEXT, while the map passed to
    // updateSetting still says other.
    if ("other".equals(validationProperties.get("type"))) {
      validationProperties.put("type", FieldSettingsType.TYPE_TEXT.toString());
      if (previewMode.isEnabled()) {
        // a preview does not validate the SQL source
        validationProperties.put("usesqlconnection", "false");
        validationProperties.put("sqlquery", "");
      }
    } else if (previewMode.isEnabled()
      && FieldSettingsType.TYPE_SELECT.toString().equals(validationProperties.get("type"))) {
      validationProperties.put("usesqlconnection", "false");
      validationProperties.put("sqlquery", "");
    }
    return validationProperties;
  }

  /**
   * Maps a manager property key back to the public field name for error details. The identifier
   * configuration key maps to defaultIdentifierSelection; keys outside the switch that are the
   * default-value key of some settings type become defaultValue, and others come back unchanged.
   * Example: sqlquery becomes selectSql, an unknown key xyz stays xyz.
   */
  private static @Nullable String publicPropertyPath(@Nullable String managerKey) {
    if (managerKey == null) {
      return null;
    }
    if (HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey().equals(managerKey)) {
      return "defaultIdentifierSelection";
    }
    String directProperty = switch (managerKey) {
      case "fieldsettingsKey" -> "key";
      case "type" -> "type";
      case "fieldsettingsLabel" -> "labels";
      case "description" -> "descriptions";
      case "sortPrio" -> "sortPriority";
      case "selectstaticoptions" -> "selectOptions";
      case "fieldSettingsSelectMode" -> "selectMode";
      case "fieldSettingsIgnoreTimezone" -> "ignoreTimezone";
      case "linkPatternLink", "linkPatternLabel" -> "linkPattern";
      case "usesqlconnection", "sqlconnectionname", "sqlquery" -> "selectSql";
      case "ticketFieldVisibility" -> "visibility";
      case "supporterCanEdit" -> "supporterCanEdit";
      case "ticketFieldEnduserEditable" -> "enduserEditable";
      case "ticketFieldEnduserEditableXDefaultChange" -> "enduserEditableDefaultChange";
      case "ticketFieldMandatoryDispatcher" -> "mandatoryForDispatcher";
      case "ticketFieldMandatorySupporter" -> "mandatoryForResource";
      case "ticketFieldMandatoryDispatcherDefaultMustbeChanged" -> "defaultMustBeChangedForDispatcher";
      case "ticketFieldMandatorySupporterDefaultMustbeChanged" -> "defaultMustBeChangedForResource";
      default -> managerKey;
    };
    // Equality means the switch either fell to its default or mapped type or supporterCanEdit to
    // themselves; only then is the default-value lookup tried.
    if (directProperty.equals(managerKey)
      && FieldSettingsType.all().stream()
        .anyMatch(type -> Objects.equals(type.getDefaultValuePropertyKey(), managerKey))) {
      return "defaultValue";
    }
    return directProperty;
  }

  /**
   * Throws a bad request pointing at the given location and path; the delete uses the query
   * parameter and the update the body flag.
   */
  private static void requireConfirmation(boolean confirmed, @Nonnull String location, @Nonnull String path) {
    if (!confirmed) {
      throw ApiException.badRequest("ticket_field_confirmation_required",
                                    "The confirmDataLoss flag must be true for this operation.",
                                    location, path);
    }
  }

  /**
   * Update-only checks of what may change: system fields may not change type, and custom type or
   * select mode changes need confirmDataLoss. System fields may not touch select structure, a
   * differing link pattern, a locked default, locked translations or locked mandatory settings;
   * stored values are read with the same fallbacks as the read constructor.
   */
  private void validateStructuralChanges(@Nonnull TicketFieldSettingsManager manager,
                                         @Nonnull GenericFieldSetting current) {
    FieldType currentType = FieldType.fromFieldSettingsType(current.getType());
    boolean typeChanged = type != currentType;
    if (!custom && typeChanged) {
      throw ApiException.conflict("ticket_field_type_immutable",
                                  "The type of a system-managed ticket field cannot be changed.");
    }
    // Example: a custom select field stored with mode 1 and requested as ALLOW_MULTI, value 3,
    // counts as a mode change and needs confirmDataLoss true.
    if (typeChanged || selectModeChanged(current)) {
      requireConfirmation(confirmDataLoss, "body", "confirmDataLoss");
    }
    if (visibility == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN && !deactivatable) {
      throw ApiException.conflict("ticket_field_not_deactivatable",
                                  "This ticket field cannot be hidden.");
    }
    // Any non-null select part on a system field is refused, even one equal to the stored value;
    // the read constructor reports null for them, so echoing a read value passes.
    if (!custom && (selectMode != null || selectOptions != null || selectSql != null)) {
      throw ApiException.conflict("ticket_field_structure_immutable",
                                  "Type-specific structure of a system-managed ticket field cannot be changed.");
    }
    // The pattern is compared with the stored one, so echoing back the read value passes.
    if (!custom && linkPattern != null && !Objects.equals(linkPattern, fromLinkPattern(current))) {
      throw ApiException.conflict("ticket_field_structure_immutable",
                                  "Type-specific structure of a system-managed ticket field cannot be changed.");
    }
    // Compared with the public form of the stored default, so a select default sent back as its
    // key counts as unchanged.
    if (!custom && !Objects.equals(defaultValue, publicDefaultValue(current)) && !current.canConfigureDefaultValue()) {
      throw ApiException.conflict("ticket_field_default_read_only",
                                  "The default value of this ticket field cannot be changed.");
    }
    if (!custom && !canConfigureTranslation
      && (!sameTranslations(labels, current.getLabels(manager))
      || !sameTranslations(descriptions, current.getDescriptions(manager)))) {
      throw ApiException.conflict("ticket_field_translation_read_only",
                                  "Translations for this ticket field cannot be changed.");
    }
    if (!custom && !canConfigureMandatory
      && (!Objects.equals(mandatoryForDispatcher,
                          booleanValue(current.getSpecificProperty("ticketFieldMandatoryDispatcher"), false))
      || !Objects.equals(mandatoryForResource,
                         booleanValue(current.getSpecificProperty("ticketFieldMandatorySupporter"), false))
      || !Objects.equals(enduserEditable,
                         enumValue(MandatoryFieldVO.MandatoryType.class,
                                   current.getSpecificProperty("ticketFieldEnduserEditable"),
                                   MandatoryFieldVO.MandatoryType.HIDDEN))
      || !Objects.equals(enduserEditableDefaultChange,
                         enumValue(MandatoryFieldVO.MandatoryType.class,
                                   current.getSpecificProperty("ticketFieldEnduserEditableXDefaultChange"),
                                   enduserEditable))
      || !Objects.equals(defaultMustBeChangedForDispatcher,
                         booleanValue(current.getSpecificProperty("ticketFieldMandatoryDispatcherDefaultMustbeChanged"), false))
      || !Objects.equals(defaultMustBeChangedForResource,
                         booleanValue(current.getSpecificProperty("ticketFieldMandatorySupporterDefaultMustbeChanged"), false)))) {
      throw ApiException.conflict("ticket_field_mandatory_read_only",
                                  "Mandatory and end-user editability settings cannot be changed for this ticket field.");
    }
    // A custom field changing type must move to a type the manager supports for custom fields.
    if (custom && typeChanged) {
      requireSupportedCustomFieldType(manager);
    }
  }

  /**
   * Rejects a requested type that has no field settings type or is not among the manager's
   * supported custom-field types.
   */
  private void requireSupportedCustomFieldType(@Nonnull TicketFieldSettingsManager manager) {
    FieldSettingsType requestedType = type.toFieldSettingsType();
    // Example: type other has no settings type and fails here, so commitNew can never create a
    // field of type other.
    if (requestedType == null || !manager.getSupportedTypesForCustomFields().contains(requestedType)) {
      throw ApiException.badRequest("ticket_field_type_unsupported",
                                    "The requested custom-field type is not supported.",
                                    "body", "type");
    }
  }

  /**
   * Update-only checks of editability and mandatory settings by field kind: link, owner, hidden
   * and system fields keep their stored editability; those fields plus restricted fields and
   * fields without supporter editing keep their stored mandatory flags. Then the default-change
   * value must equal the end-user value when there is no default, and also with a default unless
   * end-user access is HIDDEN.
   */
  private void validateCapabilities(@Nonnull GenericFieldSetting current) {
    String currentKey = current.getKey();
    FieldSettingsType requestedType = type == FieldType.other ? null : type.toFieldSettingsType();
    boolean link = requestedType == FieldSettingsType.TYPE_LINK;
    // Owner fields are matched by the literal key ownerid and by the owner GUID field key.
    boolean ownerField = currentKey.equals("ownerid") || currentKey.equals(Tickets.FIELD_OWNER_GUID.getKey());
    // The boolean type counts as restricted, so on update a boolean field's mandatory flags can
    // only keep their stored values.
    boolean restrictedField = currentKey.equals(Tickets.FIELD_PRIORITY_ID.getKey())
      || currentKey.equals(Tickets.FIELD_ITIL_ID.getKey())
      || requestedType == FieldSettingsType.TYPE_BOOLEAN
      || currentKey.equals(Tickets.FIELD_RESOURCE_GUID.getKey());
    boolean hiddenOrSystem = visibility == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN
      || visibility == TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM;
    boolean hasDefault = defaultValue != null && !defaultValue.isBlank();

    if (!canConfigureMandatory && !sameMandatoryValues(current)) {
      throw ApiException.conflict("ticket_field_mandatory_read_only",
                                  "Mandatory and end-user editability settings cannot be changed for this ticket field.");
    }
    // Link, owner, hidden and system fields must keep their persisted editability values. Missing
    // values are compared against true for supporterCanEdit and HIDDEN for enduserEditable; a
    // missing default-change value falls back to the persisted end-user value.
    if (link || ownerField || hiddenOrSystem) {
      if (!sameProperty(supporterCanEdit, current, "supporterCanEdit", true)
        || !sameEnumProperty(enduserEditable, current, "ticketFieldEnduserEditable",
                             MandatoryFieldVO.MandatoryType.HIDDEN)
        || !sameEnumProperty(enduserEditableDefaultChange, current,
                             "ticketFieldEnduserEditableXDefaultChange",
                             propertyEnum(current, "ticketFieldEnduserEditable",
                                          MandatoryFieldVO.MandatoryType.HIDDEN))) {
        throw ApiException.conflict("ticket_field_capability_read_only",
                                    "End-user and supporter editability settings are not supported for this ticket field.");
      }
    }
    // Uses the requested supporterCanEdit, so switching supporter editing off freezes the
    // mandatory flags in the same request. Example: stored mandatoryForDispatcher false, request
    // supporterCanEdit false with mandatoryForDispatcher true is refused.
    if ((link || restrictedField || hiddenOrSystem || !supporterCanEdit)
      && (mandatoryForDispatcher != propertyBoolean(current, "ticketFieldMandatoryDispatcher")
      || mandatoryForResource != propertyBoolean(current, "ticketFieldMandatorySupporter")
      || defaultMustBeChangedForDispatcher
      != propertyBoolean(current, "ticketFieldMandatoryDispatcherDefaultMustbeChanged")
      || defaultMustBeChangedForResource
      != propertyBoolean(current, "ticketFieldMandatorySupporterDefaultMustbeChanged"))) {
      throw ApiException.conflict("ticket_field_capability_read_only",
                                  "Mandatory settings are not supported for this ticket field.");
    }
    if (hasDefault && enduserEditable != MandatoryFieldVO.MandatoryType.HIDDEN
      && !Objects.equals(enduserEditable, enduserEditableDefaultChange)) {
      throw ApiException.badRequest("ticket_field_editability_invalid",
                                    "Fields with a default value must use the default-change editability setting.",
                                    "body", "enduserEditableDefaultChange");
    }
    // Example: no default, enduserEditable HIDDEN and any other default-change value is rejected.
    if (!hasDefault && enduserEditableDefaultChange != enduserEditable) {
      throw ApiException.badRequest("ticket_field_editability_invalid",
                                    "Fields without a default value must use the end-user editability setting.",
                                    "body", "enduserEditableDefaultChange");
    }
  }

  /**
   * Create-time counterpart that reads values from the completed property map instead of comparing
   * with stored ones: link, restricted, owner, hidden and system fields need supporter editing on,
   * end-user values HIDDEN and every mandatory flag false. Without supporter editing no mandatory
   * flag may be set, and the default-change rules match validateCapabilities.
   */
  private void validateNewCapabilities(@Nonnull Map<String, String> properties) {
    FieldSettingsType requestedType = type == FieldType.other ? null : type.toFieldSettingsType();
    boolean link = requestedType == FieldSettingsType.TYPE_LINK;
    boolean restrictedField = Objects.equals(key, Tickets.FIELD_PRIORITY_ID.getKey())
      || Objects.equals(key, Tickets.FIELD_ITIL_ID.getKey())
      || requestedType == FieldSettingsType.TYPE_BOOLEAN
      || Objects.equals(key, Tickets.FIELD_RESOURCE_GUID.getKey())
      || Objects.equals(key, "ownerid")
      || Objects.equals(key, Tickets.FIELD_OWNER_GUID.getKey());
    boolean hiddenOrSystem = visibility == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN
      || visibility == TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM;
    // Reading the map means the fallbacks of completeProperties apply; for example a null
    // enduserEditable was written as HIDDEN.
    boolean supporter = Boolean.parseBoolean(properties.get("supporterCanEdit"));
    MandatoryFieldVO.MandatoryType enduser = enumValue(MandatoryFieldVO.MandatoryType.class,
                                                       properties.get("ticketFieldEnduserEditable"),
                                                       MandatoryFieldVO.MandatoryType.HIDDEN);
    MandatoryFieldVO.MandatoryType enduserDefaultChange = enumValue(MandatoryFieldVO.MandatoryType.class,
                                                                    properties.get("ticketFieldEnduserEditableXDefaultChange"),
                                                                    enduser);
    boolean dispatcherMandatory = Boolean.parseBoolean(properties.get("ticketFieldMandatoryDispatcher"));
    boolean resourceMandatory = Boolean.parseBoolean(properties.get("ticketFieldMandatorySupporter"));
    boolean dispatcherDefaultChange = Boolean.parseBoolean(properties.get("ticketFieldMandatoryDispatcherDefaultMustbeChanged"));
    boolean resourceDefaultChange = Boolean.parseBoolean(properties.get("ticketFieldMandatorySupporterDefaultMustbeChanged"));

    if ((link || restrictedField || hiddenOrSystem)
      && (!supporter
      || enduser != MandatoryFieldVO.MandatoryType.HIDDEN
      || enduserDefaultChange != MandatoryFieldVO.MandatoryType.HIDDEN
      || dispatcherMandatory || resourceMandatory
      || dispatcherDefaultChange || resourceDefaultChange)) {
      throw ApiException.conflict("ticket_field_capability_read_only",
                                  "Mandatory and editability settings are not supported for this ticket field.");
    }
    if (!supporter
      && (dispatcherMandatory || resourceMandatory || dispatcherDefaultChange || resourceDefaultChange)) {
      throw ApiException.conflict("ticket_field_capability_read_only",
                                  "Mandatory settings are not supported when supporter editing is disabled.");
    }
    boolean hasDefault = defaultValue != null && !defaultValue.isBlank();
    if (hasDefault && enduser != MandatoryFieldVO.MandatoryType.HIDDEN && enduser != enduserDefaultChange) {
      throw ApiException.badRequest("ticket_field_editability_invalid",
                                    "Fields with a default value must use the default-change editability setting.",
                                    "body", "enduserEditableDefaultChange");
    }
    if (!hasDefault && enduserDefaultChange != enduser) {
      throw ApiException.badRequest("ticket_field_editability_invalid",
                                    "Fields without a default value must use the end-user editability setting.",
                                    "body", "enduserEditableDefaultChange");
    }
  }

  /**
   * True when every editability and mandatory field equals its stored value, with missing
   * properties read as true for supporter editing, HIDDEN for end-user access, false for flags,
   * and the requested enduserEditable for the default-change value.
   */
  private boolean sameMandatoryValues(@Nonnull GenericFieldSetting current) {
    return supporterCanEdit == propertyBoolean(current, "supporterCanEdit", true)
      && enduserEditable == propertyEnum(current, "ticketFieldEnduserEditable",
                                         MandatoryFieldVO.MandatoryType.HIDDEN)
      && enduserEditableDefaultChange == propertyEnum(current, "ticketFieldEnduserEditableXDefaultChange",
                                                      enduserEditable)
      && mandatoryForDispatcher == propertyBoolean(current, "ticketFieldMandatoryDispatcher")
      && mandatoryForResource == propertyBoolean(current, "ticketFieldMandatorySupporter")
      && defaultMustBeChangedForDispatcher
      == propertyBoolean(current, "ticketFieldMandatoryDispatcherDefaultMustbeChanged")
      && defaultMustBeChangedForResource
      == propertyBoolean(current, "ticketFieldMandatorySupporterDefaultMustbeChanged");
  }

  private boolean sameProperty(boolean value, @Nonnull GenericFieldSetting current,
                               @Nonnull String property, boolean fallback) {
    return value == propertyBoolean(current, property, fallback);
  }

  private boolean sameEnumProperty(MandatoryFieldVO.@Nonnull MandatoryType value, @Nonnull GenericFieldSetting current,
                                  @Nonnull String property,
                                  MandatoryFieldVO.@Nonnull MandatoryType fallback) {
    return value == propertyEnum(current, property, fallback);
  }

  private static boolean propertyBoolean(@Nonnull GenericFieldSetting setting, @Nonnull String property) {
    return propertyBoolean(setting, property, false);
  }

  /**
   * Null takes the fallback; any other text goes through Boolean.parseBoolean, so only true in any
   * case reads as true.
   */
  private static boolean propertyBoolean(@Nonnull GenericFieldSetting setting, @Nonnull String property,
                                         boolean fallback) {
    return booleanValue(setting.getSpecificProperty(property), fallback);
  }

  private static MandatoryFieldVO.@Nonnull MandatoryType propertyEnum(@Nonnull GenericFieldSetting setting,
                                                                     @Nonnull String property,
                                                                     MandatoryFieldVO.@Nonnull MandatoryType fallback) {
    return enumValue(MandatoryFieldVO.MandatoryType.class, setting.getSpecificProperty(property), fallback);
  }

  /**
   * Create-time entry: with no stored setting, no change away from select or link is possible.
   */
  void validateTypeSpecificProperties() {
    validateTypeSpecificProperties(null);
  }

  /**
   * Rejects type-specific fields that do not belong to the requested type. Select or link parts
   * are tolerated while a stored select or link field changes to another type, because
   * completeProperties does not write them for the new type; the timezone flag has no such
   * allowance.
   */
  private void validateTypeSpecificProperties(@Nullable GenericFieldSetting current) {
    // system-managed fields of type 'other' have no type-specific properties to validate
    if (!custom && type == FieldType.other) {
      return;
    }
    FieldSettingsType requestedType = type.toFieldSettingsType();
    boolean changingAwayFromSelect = current != null
      && current.getType() == FieldSettingsType.TYPE_SELECT
      && requestedType != FieldSettingsType.TYPE_SELECT;
    boolean changingAwayFromLink = current != null
      && current.getType() == FieldSettingsType.TYPE_LINK
      && requestedType != FieldSettingsType.TYPE_LINK;
    if (requestedType != FieldSettingsType.TYPE_SELECT && !changingAwayFromSelect
          && (selectMode != null || selectOptions != null || selectSql != null)) {
      // Reports the first non-null part in the order selectMode, selectSql, selectOptions.
      String path = selectMode != null ? "selectMode" : selectSql != null ? "selectSql" : "selectOptions";
      throw ApiException.badRequest("ticket_field_select_properties_invalid",
                                    "Select properties are only valid for select ticket fields.",
                                    "body", path);
    }
    if (requestedType != FieldSettingsType.TYPE_LINK && !changingAwayFromLink && linkPattern != null) {
      throw ApiException.badRequest("ticket_field_link_properties_invalid",
                                    "Link properties are only valid for link ticket fields.",
                                    "body", "linkPattern");
    }
    if (requestedType != FieldSettingsType.TYPE_DATE && requestedType != FieldSettingsType.TYPE_DATE_TIME
      && ignoreTimezone != null) {
      throw ApiException.badRequest("ticket_field_timezone_invalid",
                                    "Timezone settings are only valid for date and date-time ticket fields.",
                                    "body", "ignoreTimezone");
    }
  }

  /**
   * Only for custom fields that stay select: compares the stored integer of the requested mode
   * with the nature's mode, counting a null mode as NORMAL, value 1.
   */
  private boolean selectModeChanged(@Nonnull GenericFieldSetting current) {
    if (!custom || current.getType() != FieldSettingsType.TYPE_SELECT || type != FieldType.SelectString) {
      return false;
    }
    if (current.getNature() instanceof CustomNature nature) {
      return selectModeValue(selectMode) != nature.getSelectOptionsMode();
    }
    return false;
  }

  /**
   * Trims the key and requires it non-empty and unchanged by lower-casing with the root locale.
   * Example: ' myfield ' becomes 'myfield', while 'MyField' is rejected.
   */
  private @Nonnull String normalizedKey() {
    String normalized = key == null ? "" : key.trim();
    if (normalized.isEmpty()) {
      throw ApiException.badRequest("ticket_field_key_required",
                                    "A ticket field key is required.", "body", "key");
    }
    if (!normalized.equals(normalized.toLowerCase(Locale.ROOT))) {
      throw ApiException.badRequest("ticket_field_key_invalid",
                                    "The field key may only contain lower-case characters, digits, "
                                      + "and a limited set of separators.",
                                    "body", "key");
    }
    return normalized;
  }

  private void updateIdentifierSelection(@Nonnull String normalizedKey) {
    updateIdentifierSelection(normalizedKey, ConfigurationManager.getInstance().getCurrent());
  }

  /**
   * Writes only for the identifier field, storing null as an empty string.
   */
  private void updateIdentifierSelection(@Nonnull String normalizedKey, @Nonnull Configuration configuration) {
    if (!Tickets.FIELD_IDENTIFIER.getKey().equals(normalizedKey)) {
      return;
    }
    configuration.put(HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION,
                      defaultIdentifierSelection == null ? "" : defaultIdentifierSelection);
  }

  /**
   * Null skips the check, a value on any other field is refused, and blank is accepted. Otherwise
   * a registered UserField must have exactly that key, a user field definition, and a type
   * UserFieldDefinitionNature can derive; IllegalArgumentException from that derivation means not
   * supported.
   */
  private void validateIdentifierSelection(@Nonnull String normalizedKey) {
    if (defaultIdentifierSelection == null) {
      return;
    }
    if (!Tickets.FIELD_IDENTIFIER.getKey().equals(normalizedKey)) {
      throw ApiException.badRequest("ticket_field_identifier_selection_invalid",
                                    "defaultIdentifierSelection is only valid for the identifier field.",
                                    "body", "defaultIdentifierSelection");
    }
    if (defaultIdentifierSelection.isBlank()) {
      return;
    }
    boolean supported = DynamicExtensionManager.getInstance().get(UserField.class).stream()
      .anyMatch(field -> {
        if (!defaultIdentifierSelection.equals(field.getKey())) {
          return false;
        }
        UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey(field.getKey());
        if (definition == null) {
          return false;
        }
        try {
          UserFieldDefinitionNature.getTypeForDefinition(definition);
          return true;
        } catch (IllegalArgumentException exception) {
          return false;
        }
      });
    if (!supported) {
      throw ApiException.badRequest("ticket_field_identifier_selection_invalid",
                                    "The selected default identifier user field is not supported.",
                                    "body", "defaultIdentifierSelection");
    }
  }

  /**
   * Removes the default-value key of every settings type that has one.
   */
  private static void removeDefaultProperties(@Nonnull Map<String, String> properties) {
    FieldSettingsType.all().forEach(type -> {
      String propertyKey = type.getDefaultValuePropertyKey();
      if (propertyKey != null) {
        properties.remove(propertyKey);
      }
    });
  }

  /**
   * Drops entries of types the field is not: select entries unless select, link entries unless
   * link, the timezone flag unless date or date-time.
   */
  private static void removeTypeSpecificPropertiesFor(@Nonnull Map<String, String> properties,
                                                      @Nonnull FieldSettingsType fieldType) {
    if (fieldType != FieldSettingsType.TYPE_SELECT) {
      properties.remove("selectstaticoptions");
      properties.remove("fieldSettingsSelectMode");
      properties.remove("usesqlconnection");
      properties.remove("sqlconnectionname");
      properties.remove("sqlquery");
    }
    if (fieldType != FieldSettingsType.TYPE_LINK) {
      properties.remove("linkPatternLink");
      properties.remove("linkPatternLabel");
    }
    if (fieldType != FieldSettingsType.TYPE_DATE && fieldType != FieldSettingsType.TYPE_DATE_TIME) {
      properties.remove("fieldSettingsIgnoreTimezone");
    }
  }

  /**
   * Select defaults are stored as the JSON of a LocalizedKey built with the value as both
   * arguments, which publicDefaultValue reads back as the key; null becomes an empty string.
   */
  private @Nonnull String defaultValueFor(@Nonnull FieldSettingsType fieldType) {
    if (fieldType == FieldSettingsType.TYPE_SELECT) {
      String value = defaultValue == null ? "" : defaultValue;
      return new Json().toJson(new LocalizedKey(value, value));
    }
    return defaultValue == null ? "" : defaultValue;
  }

  /**
   * Select defaults are parsed from LocalizedKey JSON and reduced to the key; if parsing fails the
   * raw text is returned, and null or non-select defaults pass through.
   */
  private static @Nullable String publicDefaultValue(@Nonnull GenericFieldSetting setting) {
    String persisted = setting.getDefaultValue();
    if (persisted == null || setting.getType() != FieldSettingsType.TYPE_SELECT) {
      return persisted;
    }
    try {
      return ((LocalizedKey)new Json().fromJson(persisted, LocalizedKey.class)).getKey();
    } catch (RuntimeException exception) {
      return persisted;
    }
  }

  /**
   * Overload reporting errors under the labels path.
   */
  static @Nonnull String toTranslationJson(@Nullable List<LocalizedText> values) {
    return toTranslationJson(values, "labels");
  }

  /**
   * Builds an ordered locale-to-text map, so entries keep request order and a later duplicate
   * locale replaces the earlier value. A null list yields an empty object; a null entry, locale or
   * value is a bad request at path. Example: de Preis and en Price become an object with keys de
   * and en.
   */
  static @Nonnull String toTranslationJson(@Nullable List<LocalizedText> values, @Nonnull String path) {
    Map<String, String> result = new LinkedHashMap<>();
    if (values != null) {
      for (LocalizedText value : values) {
        if (value == null || value.locale() == null || value.value() == null) {
          throw ApiException.badRequest("ticket_field_translation_invalid",
                                        "Localized values must contain a locale and value.", "body", path);
        }
        result.put(value.locale(), value.value());
      }
    }
    return new Json().toJson(result);
  }

  /**
   * Serializes options as a JSON array of string rows: value, stored audience string, then
   * metadata. Example: value A for SUPPORTER_ONLY with no metadata becomes the row A,
   * selectOnlyForSupporter.
   */
  static @Nonnull String toSelectOptionsJson(@Nullable List<SelectOptionSetting> values) {
    List<List<String>> result = new ArrayList<>();
    if (values != null) {
      for (SelectOptionSetting option : values) {
        if (option == null || option.value() == null || option.audience() == null) {
          throw ApiException.badRequest("ticket_field_select_option_invalid",
                                        "Select options must contain a value and audience.", "body", "selectOptions");
        }
        List<String> row = new ArrayList<>();
        row.add(option.value());
        row.add(audienceValue(option.audience()));
        if (option.metadata() != null) {
          row.addAll(option.metadata());
        }
        result.add(row);
      }
    }
    return new Json().toJson(result);
  }

  /**
   * Null is treated as NORMAL, so both give 1.
   */
  private static int selectModeValue(@Nullable SelectMode mode) {
    if (mode == null) {
      return 1;
    }
    return switch (mode) {
      case NORMAL -> 1;
      case ALLOW_OWN -> 2;
      case ALLOW_MULTI -> 3;
    };
  }

  private static @Nonnull String audienceValue(@Nonnull SelectAudience audience) {
    return audience == SelectAudience.SUPPORTER_AND_ENDUSER
           ? "selectForSupporterAndEnduser"
           : "selectOnlyForSupporter";
  }

  private static @Nonnull SelectMode fromSelectMode(int value) {
    return switch (value) {
      case 2 -> SelectMode.ALLOW_OWN;
      case 3 -> SelectMode.ALLOW_MULTI;
      default -> SelectMode.NORMAL;
    };
  }

  /**
   * Reads stored rows leniently: null rows are skipped, an empty row gives an empty value, a
   * missing audience means SUPPORTER_AND_ENDUSER, and columns from the third on become metadata.
   * Example: a row holding only X becomes X for supporters and end users with no metadata.
   */
  private static @Nonnull List<@Nonnull SelectOptionSetting> fromSelectOptions(@Nullable List<List<String>> values) {
    if (values == null) {
      return List.of();
    }
    return values.stream()
      .filter(Objects::nonNull)
      .map(row -> {
        String value = row.isEmpty() ? "" : nullToEmpty(row.get(0));
        String audience = row.size() > 1 ? row.get(1) : "selectForSupporterAndEnduser";
        SelectAudience publicAudience = "selectOnlyForSupporter".equals(audience)
                                        ? SelectAudience.SUPPORTER_ONLY
                                        : SelectAudience.SUPPORTER_AND_ENDUSER;
        return new SelectOptionSetting(value, publicAudience,
                                       row.size() > 2 ? new ArrayList<>(row.subList(2, row.size())) : List.of());
      })
      .toList();
  }

  /**
   * Missing SQL properties read as disabled with empty strings.
   */
  private static @Nonnull SelectSqlSource fromSelectSql(@Nonnull GenericFieldSetting setting) {
    return new SelectSqlSource(booleanValue(setting.getSpecificProperty("usesqlconnection"), false),
                               nullToEmpty(setting.getSpecificProperty("sqlconnectionname")),
                               nullToEmpty(setting.getSpecificProperty("sqlquery")));
  }

  private static @Nonnull LinkPattern fromLinkPattern(@Nonnull GenericFieldSetting setting) {
    return new LinkPattern(nullToEmpty(setting.getSpecificProperty("linkPatternLink")),
                           nullToEmpty(setting.getSpecificProperty("linkPatternLabel")));
  }

  /**
   * Keeps the map's iteration order; null or empty gives an empty list.
   */
  private static @Nonnull List<@Nonnull LocalizedText> toLocalizedTexts(@Nullable Map<String, String> values) {
    if (values == null || values.isEmpty()) {
      return List.of();
    }
    return values.entrySet().stream()
      .map(entry -> new LocalizedText(entry.getKey(), entry.getValue()))
      .toList();
  }

  /**
   * Compares as maps, so order does not matter; null entries are skipped and a null stored map
   * counts as empty. Example: en A, de B equals a stored map de B, en A.
   */
  private static boolean sameTranslations(@Nullable List<LocalizedText> values,
                                          @Nullable Map<String, String> persisted) {
    Map<String, String> requested = new LinkedHashMap<>();
    if (values != null) {
      for (LocalizedText value : values) {
        if (value != null) {
          requested.put(value.locale(), value.value());
        }
      }
    }
    return Objects.equals(requested, persisted == null ? Map.of() : persisted);
  }

  /**
   * An empty query matches every field; otherwise the key or any label text must contain it.
   */
  private static boolean matches(@Nonnull TicketFieldEndpoint endpoint, @Nonnull String normalizedQuery) {
    if (normalizedQuery.isEmpty()) {
      return true;
    }
    return containsIgnoreCase(endpoint.key, normalizedQuery)
      || endpoint.labels.stream().anyMatch(text -> containsIgnoreCase(text.value(), normalizedQuery));
  }

  /**
   * Expects the query already lower-cased, as list provides it.
   */
  private static boolean containsIgnoreCase(@Nullable String value, @Nonnull String query) {
    return value != null && value.toLowerCase(Locale.ROOT).contains(query);
  }

  private static boolean booleanValue(@Nullable String value, boolean fallback) {
    return value == null ? fallback : Boolean.parseBoolean(value);
  }

  /**
   * Enum.valueOf needs the exact constant name, so a null or unknown name, or the right name in
   * other case, yields the fallback. Example: hidden gives the fallback, not HIDDEN.
   */
  private static <T extends Enum<T>> @Nonnull T enumValue(@Nonnull Class<T> enumType, @Nullable String value,
                                                          @Nonnull T fallback) {
    if (value == null) {
      return fallback;
    }
    try {
      return Enum.valueOf(enumType, value);
    } catch (IllegalArgumentException exception) {
      return fallback;
    }
  }

  private static @Nonnull String enumName(@Nullable Enum<?> value, @Nonnull Enum<?> fallback) {
    return (value == null ? fallback : value).name();
  }

  private static @Nonnull String nullToEmpty(@Nullable String value) {
    return value == null ? "" : value;
  }

  /**
   * Maps manager exceptions to API errors: ApiException passes through, a message containing still
   * being deleted in any case becomes a conflict, and anything else a 503 that keeps the original
   * as cause.
   */
  private static @Nonnull ApiException managerFailure(@Nonnull RuntimeException exception) {
    if (exception instanceof ApiException apiException) {
      return apiException;
    }
    String message = exception.getMessage();
    if (message != null && message.toLowerCase(Locale.ROOT).contains("still being deleted")) {
      return ApiException.conflict("ticket_field_conflict",
                                   "The ticket field key is temporarily unavailable while field data is deleted.");
    }
    return new ApiException(503, "ticket_field_unavailable",
                            "The ticket field service is temporarily unavailable.", List.of(), exception);
  }
}
