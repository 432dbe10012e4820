/*
 * Registers the set-asset-field action with the task planner. It builds the configuration form,
 * validates and creates actions, and formats summaries. The form holds the asset id field, a
 * select listing the editable asset fields, and one value field per editable field, keyed by
 * VALUE_PREFIX plus the field key. Each value field is shown only while its field is selected.
 * Validation, the extra display property from updateValues and the summary all run
 * SetAssetFieldAction.convertValue, so they apply the same rules as execution. Values that contain
 * an expression skip this conversion.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.setassetfield;

import static com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectableField;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldUser;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.helpdesk.plugins.taskplanner.server.RatingField;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.CurrencyField;
import com.inet.taskplanner.server.api.field.DateField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FieldType;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.SelectInputFieldMulti;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link com.inet.taskplanner.server.api.action.ResultAction} which creates the {@link SetAssetFieldAction}.
 *
 */
public class SetAssetFieldActionFactory extends ResultActionFactory<SetAssetFieldAction>
{

  /**
   * The name of this action
   */
  public static final String EXTENSION_NAME = "result.helpdesk.inventory.setassetfield";

  /**
   * The name of the field definition
   */
  public static final String FIELD = "fieldToChange";

  /**
   * The prefix of the value field
   */
  public static final String VALUE_PREFIX = "inventoryFieldValue.";

  /**
   * Create a new instance
   */
  public SetAssetFieldActionFactory()
  {
    super(EXTENSION_NAME);
  }

  @Override
  public List<ResultFlavor> getSupportedFlavors(final ResultActionDefinition resultActionDefinition)
  {
    // The action offers only the NONE flavor.
    return List.of(ResultFlavor.NONE);
  }

  protected List<AssetFieldDefinition> editableFields()
  {
    // The registered definitions are copied into a new list because removeIf and sort below modify
    // it.
    List<AssetFieldDefinition> fields = new ArrayList<>(DynamicExtensionManager.getInstance()
        .get(AssetFieldDefinition.class));
    // These exclusions match the first check in convertValue, so the fields listed here do not
    // fail that check.
    fields.removeIf(field -> field.getDisplayType() == FieldSettingsType.TYPE_LINK
        || field.getEditInformation() == null
        || !field.getEditInformation().isEnabled());
    // For example, a field of priority 1 comes before one of priority 2, and fields of equal
    // priority are ordered by label.
    fields.sort(Comparator.comparingInt(AssetFieldDefinition::getPriority)
        .thenComparing(AssetFieldDefinition::getLabel));
    return fields;
  }

  @Override
  public ResultActionInfo getInformation(@Nullable GUID taskID)
  {
    List<Field> fields = new ArrayList<>();
    fields.add(AssetTaskPlannerSupport.assetIdField());

    List<AssetFieldDefinition> editableFields = editableFields();
    List<LocalizedKey> options = new ArrayList<>();
    for (AssetFieldDefinition assetFieldDefinition : editableFields)
    {
      options.add(new LocalizedKey(assetFieldDefinition.getFieldKey(), assetFieldDefinition.getLabel()));
    }
    SelectField fieldToSelect = new SelectField(FIELD, MSG.getMsg("SetAssetField.field"), options);
    // The first editable field is preselected; when no field is editable, the select has no value.
    if (!editableFields.isEmpty())
    {
      fieldToSelect.setValue(editableFields.get(0).getFieldKey());
    }
    fields.add(fieldToSelect);
    for (AssetFieldDefinition assetFieldDefinition : editableFields)
    {
      final Field fieldToSet = valueField(assetFieldDefinition);
      // Each value field is visible only while the select holds its field key, so exactly one
      // value input shows at a time.
      List<FieldCondition> conditions = List.of(
          FieldCondition.visible(fieldToSelect, FieldCondition.OP.equals, assetFieldDefinition.getFieldKey()));
      fieldToSet.setConditions(conditions);
      fields.add(fieldToSet);
    }
    return new ResultActionInfo(getExtensionName(), MSG
        .getMsg("SetAssetField.name"), MSG.getMsg("SetAssetField.description"), AssetTaskPlannerSupport.icon(),
        "taskplanner.action.inventory.set-asset-field", fields);
  }

  static Field valueField(AssetFieldDefinition assetFieldDefinition)
  {
    // This key is the one that AssetTaskFieldListGenerator strips its prefix from and that
    // validate, createInstanceFrom and updateValues read.
    String valueFieldKey = VALUE_PREFIX + assetFieldDefinition.getFieldKey();
    String msgValue = MSG.getMsg("SetAssetField.value");
    FieldSettingsType displayType = assetFieldDefinition.getDisplayType();
    Field fieldToSet;
    // The display type picks the planner field type; any type not handled below gets a plain
    // TextField.
    if (displayType == FieldSettingsType.TYPE_BOOLEAN)
    {
      fieldToSet = new BooleanField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_NUMBER)
    {
      fieldToSet = new NumberField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_DOUBLE)
    {
      fieldToSet = new FloatField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_CURRENCY)
    {
      fieldToSet = new CurrencyField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_RATING)
    {
      fieldToSet = new RatingField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_DATE)
    {
      fieldToSet = new DateField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_DATE_TIME)
    {
      DateField dateField = new DateField(valueFieldKey, msgValue);
      // Date-time fields reuse DateField with its type switched to DATE_TIME.
      dateField.setType(FieldType.DATE_TIME);
      fieldToSet = dateField;
    }
    else if (displayType == FieldSettingsType.TYPE_TIME)
    {
      fieldToSet = new TimeField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_MULTILINE_TEXT)
    {
      fieldToSet = new TextAreaField(valueFieldKey, msgValue);
    }
    else if (displayType == FieldSettingsType.TYPE_SELECT
        || displayType == AssetFieldUser.TYPE_USER)
    {
      if (assetFieldDefinition instanceof SelectableField && ((SelectableField)assetFieldDefinition)
          .allowsMultipleValues())
      {
        // Multi-value select and user fields get a multi-select input with -1 as its limit.
        SelectInputFieldMulti selectInputFieldMulti = new SelectInputFieldMulti(valueFieldKey, msgValue, -1);
        fieldToSet = selectInputFieldMulti;
      }
      else
      {
        // user fields are limited to 13 characters, other select fields have no limit
        SelectInputField selectInputField = new SelectInputField(valueFieldKey, msgValue,
            displayType == AssetFieldUser.TYPE_USER ? 13 : -1);
        // The single select starts empty, so no option is preselected.
        selectInputField.setValue("");
        // User fields always accept typed values; other select fields accept them only when the
        // field allows custom values.
        selectInputField.setAllowCustomValues(
            (displayType == AssetFieldUser.TYPE_USER)
                || (assetFieldDefinition instanceof SelectableField
                    && ((SelectableField)assetFieldDefinition).allowsCustomValue()));
        fieldToSet = selectInputField;
      }
    }
    else
    {
      fieldToSet = new TextField(valueFieldKey, msgValue);
    }
    return fieldToSet;
  }

  @Override
  protected void validate(final @Nonnull ResultActionDefinition resultActionDefinition, final @Nullable GUID taskID)
      throws ValidationException
  {
    AssetTaskPlannerSupport.validateAssetId(resultActionDefinition.getProperty("assetId"));
    String newFieldKey = resultActionDefinition.getProperty(FIELD);
    // The key must name a field that is editable now; a missing key also yields null and the
    // unavailable message.
    AssetFieldDefinition newField = findEditableField(newFieldKey);
    if (newField == null)
    {
      throw new ValidationException(MSG.getMsg("SetAssetField.unavailable", newFieldKey));
    }

    String value = resultActionDefinition.getProperty(VALUE_PREFIX + newFieldKey);
    // Values with an expression are not converted at validation time.
    if (!AssetTaskPlannerSupport.hasExpression(value))
    {
      try
      {
        // The converted data is discarded; only the conversion's exception matters, and its
        // message becomes the validation message.
        SetAssetFieldAction.convertValue(newField, value);
      }
      catch (RuntimeException e)
      {
        throw new ValidationException(e.getMessage());
      }
    }
  }

  @Override
  protected SetAssetFieldAction createInstanceFrom(final @Nonnull ResultActionDefinition resultActionDefinition, final @Nullable GUID taskID)
  {
    String newFieldKey = resultActionDefinition.getProperty(FIELD);
    // Only the value stored under the chosen field's prefixed key is used, so values left for
    // other fields are ignored.
    return new SetAssetFieldAction(resultActionDefinition.getProperty("assetId"),
        newFieldKey, resultActionDefinition
        .getProperty(VALUE_PREFIX + newFieldKey));
  }

  @Override
  public Map<String, String> updateValues(@Nonnull ResultActionDefinition resultActionDefinition,
                                          @Nullable ResultActionDefinition unpatchedDefinition,
                                          @Nullable SeriesDefinition seriesDefinition, @Nonnull GUID taskID)
  {
    String newFieldKey = resultActionDefinition.getProperty(FIELD);
    AssetFieldDefinition newField = findEditableField(newFieldKey);
    String fieldValue = resultActionDefinition.getProperty(VALUE_PREFIX + newFieldKey);
    // Only single-value select or user fields with a literal, non-empty value get the extra
    // property; e.g. key "k" stores "inventoryFieldValue.k.display".
    if (newField != null && fieldValue != null && !fieldValue.isEmpty() && !AssetTaskPlannerSupport.hasExpression(fieldValue)
        && isSelectField(newField))
    {
      Map<String, String> additionalValues = new HashMap<>();
      additionalValues.put(VALUE_PREFIX + newFieldKey + ".display", displayValue(newField, fieldValue));
      return additionalValues;
    }
    // No additional values in every other case.
    return null;
  }

  @Override
  public SummaryInfo getSummary(final @Nonnull ResultActionDefinition resultActionDefinition)
  {
    String assetTitle = resultActionDefinition.getProperty("assetId");
    String fieldKey = resultActionDefinition.getProperty(FIELD);
    // The field is looked up among all fields rather than editable ones, so a field that is no
    // longer editable still shows its label; a null definition shows the key instead.
    AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(fieldKey);
    String value = displayValue(fieldDefinition, resultActionDefinition.getProperty(VALUE_PREFIX + fieldKey));
    return new SummaryInfo(
        List.of(new SummaryEntry(MSG.getMsg("AssetTask.assetId"), assetTitle),
            new SummaryEntry(fieldDefinition == null ? fieldKey : fieldDefinition.getLabel(), value)));
  }

  /** The configured value for display in a summary. The value is converted like on execution and then formatted with the
   * {@link AssetFieldWithDefinition#getDisplayValue(Object) display value} of the field. If the conversion fails or gives no
   * display value, the configured value is returned as it is. The {@code fieldDefinition} may be {@code null} if the
   * corresponding field was removed.
   *
   * @return the value for the field suited or {@code null} if the given {@code value} is {@code null}. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static @Nullable String displayValue(@Nullable AssetFieldDefinition fieldDefinition, @Nullable String value)
  {
    // Field types without a typed definition, and null, empty or expression values, are returned
    // unchanged without conversion.
    if (!(fieldDefinition instanceof AssetFieldWithDefinition) || value == null || value.isEmpty() || AssetTaskPlannerSupport.hasExpression(value))
    {
      return value;
    }

    try
    {
      // Any conversion failure lands in the catch below, so a value that would fail at execution
      // is still shown as configured.
      MutableAssetData convertedValueData = SetAssetFieldAction.convertValue(fieldDefinition, value);
      String displayValue = formatTypedValue((AssetFieldWithDefinition<Object>)fieldDefinition, convertedValueData);
      return displayValue != null ? displayValue : value;
    }
    catch (RuntimeException e)
    {
      // the conversion failed, the fallback is to show the configured value
      return value;
    }
  }

  /** Based on the type of the {@code fieldDefinition} extracts the corresponding value from the {@code data} and formats it.
   *
   * @return the formatted value for the field. */
  private static <T> @Nullable String formatTypedValue(@Nonnull AssetFieldWithDefinition<T> fieldDefinition, @Nonnull MutableAssetData data)
  {
    // Reads back the typed value that the edit information wrote for this field during conversion.
    T value = data.get(fieldDefinition);
    return fieldDefinition.getDisplayValue(value);
  }

  /**
   * Searches an editable field with the given key.
   *
   * @param fieldKey the key of the field to find
   * @return the field with the given key or {@code null} if no editable field with the key exists.
   */
  private @Nullable AssetFieldDefinition findEditableField(final @Nullable String fieldKey)
  {
    if (fieldKey == null)
    {
      return null;
    }
    // The editable list is rebuilt on every call, so a field disabled since the task was saved is
    // no longer found.
    return editableFields().stream()
        .filter(f -> fieldKey.equals(f.getFieldKey())).findFirst().orElse(null);
  }

  private static boolean isSelectField(final @Nonnull AssetFieldDefinition field)
  {
    FieldSettingsType displayType = field.getDisplayType();
    // True only for select and user fields that hold a single value.
    return (displayType == FieldSettingsType.TYPE_SELECT || displayType == AssetFieldUser.TYPE_USER)
        && !(field instanceof SelectableField && ((SelectableField)field).allowsMultipleValues());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable()
  {
    return AssetTaskPlannerSupport.isAvailable();
  }
}
