/*
 * Task-planner result action that writes one configured value into one field of one asset. handle
 * fetches the asset and the field definition, converts the raw string with convertValue into
 * MutableAssetData, and passes that to the asset manager; any failure is wrapped in a
 * TaskExecutionException. convertValue is static and package-visible, so the factory uses the same
 * conversion for validation and for summary display without writing anything. getAsset and
 * getAssetManager are protected so subclasses can supply other sources.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.setassetfield;

import static com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg.MSG;

import com.inet.field.SelectOption;
import com.inet.field.SelectableField;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldUser;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.lib.json.Json;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Result action for Tasks. Change a field value on an asset.
 *
 */
public class SetAssetFieldAction extends ResultAction
{

  private final String assetId;

  private final String fieldKey;

  /**
   * Raw configured value, which may be null or empty; for multi-value select fields, several
   * values are separated by semicolons.
   */
  private final String value;

  /**
   * Creates a new SetAssetFieldAction-action
   * 
   * @param assetId the ID of the asset
   * @param fieldKey the key of the field
   * @param value the value to set
   */
  public SetAssetFieldAction(final String assetId, final String fieldKey, final String value)
  {
    this.assetId = assetId;
    this.fieldKey = fieldKey;
    this.value = value;
  }

  @Override
  protected void handle(final List<JobResultContainer> list) throws TaskExecutionException
  {
    try
    {
      final AssetView asset = getAsset();
      AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(fieldKey);
      // The field must exist and be visible for the asset's type; otherwise the unavailable
      // message is raised before any conversion.
      if (fieldDefinition == null || !fieldDefinition.isVisibleInType(asset.getType()))
      {
        throw new IllegalArgumentException(MSG.getMsg("SetAssetField.unavailable", fieldKey));
      }

      MutableAssetData assetData = convertValue(fieldDefinition, this.value);
      getAssetManager().updateAsset(asset.getId(), assetData);
      // Progress is reported only after updateAsset has returned without an exception.
      setProgress(100);
    }
    catch (final Exception e)
    {
      // Every exception, including the IllegalArgumentException and NumberFormatException from
      // conversion, reaches the task planner as a TaskExecutionException.
      throw new TaskExecutionException(e);
    }
  }

  static MutableAssetData convertValue(AssetFieldDefinition fieldDefinition, final String value)
  {
    FieldEditInformation<?> editInformation = fieldDefinition.getEditInformation();
    // Link fields and fields without enabled edit information cannot be written; this check comes
    // first so that editInformation is non-null further down.
    if (fieldDefinition.getDisplayType() == FieldSettingsType.TYPE_LINK || editInformation == null
        || !editInformation.isEnabled())
    {
      throw new IllegalArgumentException(MSG.getMsg("SetAssetField.unavailable", fieldDefinition.getFieldKey()));
    }

    FieldSettingsType displayType = fieldDefinition.getDisplayType();
    String valueToSet = value;
    // Only "true" or "false", in any case, is accepted; a null or empty value passes so the field
    // can be cleared.
    if (displayType == FieldSettingsType.TYPE_BOOLEAN && value != null && !value.isEmpty()
        && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
    {
      // not a boolean
      throw new IllegalArgumentException(MSG.getMsg("SetAssetField.invalidValue", fieldDefinition.getLabel()));
    }
    if (displayType == FieldSettingsType.TYPE_BOOLEAN && value != null && !value.isEmpty())
    {
      // For example "TRUE" becomes "1" and "false" becomes "0".
      valueToSet = Boolean.parseBoolean(value) ? "1" : "0";
    }
    if (displayType == FieldSettingsType.TYPE_DATE || displayType == FieldSettingsType.TYPE_DATE_TIME)
    {
      if (value != null && !value.isEmpty())
      {
        // The parsed number is discarded; the call only makes a non-numeric date value fail with
        // NumberFormatException.
        Long.parseLong(value); // test it
      }
      valueToSet = value;
    }
    else if (displayType == FieldSettingsType.TYPE_TIME)
    {
      if (value != null && !value.isEmpty())
      {
        // Time fields receive milliseconds since 1970, which FieldTypeTime turns into the string
        // it stores.
        valueToSet = FieldTypeTime.fromMillisSince1970(Long.parseLong(value));
      }
    }

    // map the given value(s) to the values of the select options
    if (fieldDefinition instanceof SelectableField && ((SelectableField)fieldDefinition).allowsMultipleValues()
        && value != null && !value.isEmpty())
    {
      // Each part is mapped on its own and the results are rejoined, e.g. "a;b" gives the mapped
      // values of "a" and "b" joined by ";".
      String[] split = value.split(";");
      List<String> transformed = new ArrayList<>();
      for (String splitPart : split)
      {
        transformed.add(selectValue(fieldDefinition, splitPart));
      }
      valueToSet = String.join(";", transformed);
    }
    else if (fieldDefinition instanceof HasSelectOptions && value != null && !value.isEmpty())
    {
      valueToSet = selectValue(fieldDefinition, value);
    }
    if (displayType == FieldSettingsType.TYPE_SELECT || displayType == AssetFieldUser.TYPE_USER)
    {
      // Select and user fields get the value as the JSON of a SelectOption whose value and label
      // are both the mapped value; a null value gets the label "".
      valueToSet = new Json().toJson(new SelectOption<>(valueToSet, valueToSet == null ? "" : valueToSet));
    }

    MutableAssetData assetData = new MutableAssetData();
    editInformation.updateAssetData(assetData, valueToSet);
    // A non-empty input that produced no asset data was rejected by the edit information; an empty
    // input may give no data without error.
    if (assetData.isEmpty() && value != null && !value.isEmpty())
    {
      throw new IllegalArgumentException(MSG.getMsg("SetAssetField.invalidValue", fieldDefinition.getLabel()));
    }
    return assetData;
  }

  private static String selectValue(AssetFieldDefinition fieldDefinition, final String value)
  {
    String valueToSet = value;
    if (fieldDefinition instanceof HasSelectOptions)
    {
      @SuppressWarnings("unchecked")
      HasSelectOptions hasSelectOptions = (HasSelectOptions)fieldDefinition;
      // An exact match on the option value is tried first.
      SelectOption<String> selectOption = hasSelectOptions.getSelectOptions(false).stream()
          .filter(so -> value.equals(so.getValue())).findFirst().orElse(null);
      if (selectOption == null)
      {
        // try a match by the label - might be ambiguous
        List<SelectOption> matchingOptions = hasSelectOptions.getSelectOptions(false).stream()
            .filter(so -> value.equals(so.getLabel())).toList();
        // A label match is taken only when exactly one option has that label, so two options with
        // the same label leave the value unresolved.
        if (matchingOptions.size() == 1)
        {
          selectOption = matchingOptions.get(0);
        }
      }
      if (selectOption != null)
      {
        valueToSet = selectOption.getValue();
      }
      else if (!(fieldDefinition instanceof SelectableField) || !((SelectableField<?>)fieldDefinition).allowsCustomValue())
      {
        throw new IllegalArgumentException(MSG.getMsg("SetAssetField.invalidValue", fieldDefinition.getLabel()));
      }
    }
    return valueToSet;
  }

  /**
   * Gets the configured asset to change
   * 
   * @return the asset to change
   */
  protected AssetView getAsset()
  {
    return AssetTaskPlannerSupport.writableAsset(assetId);
  }

  /**
   * Gets the AssetManager-API to use for writing
   * 
   * @return the asset manager
   */
  protected AssetManager getAssetManager()
  {
    return AssetManager.getInstance();
  }

}
