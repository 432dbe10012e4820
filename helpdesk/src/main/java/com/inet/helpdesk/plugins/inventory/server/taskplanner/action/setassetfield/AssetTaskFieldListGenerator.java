/*
 * Supplies the selectable values for the value inputs of the set-asset-field action. A field id
 * made of the value prefix plus an asset field key is resolved to the field's definition. User
 * fields are delegated to the shared filterable list. Fields with select options yield the options
 * whose label, or value when there is no label, contains the filter, ignoring case. A selected raw
 * value that no entry has is appended when the field accepts custom values, so the configured
 * value stays selectable.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.setassetfield;

import com.inet.field.SelectOption;
import com.inet.field.SelectableField;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldUser;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Provides dynamic select options for Assets-Tasks where a select field on an asset can be selected.
 *
 */
public class AssetTaskFieldListGenerator implements TaskFieldListGenerator
{

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DataEntry> getEntriesFor(String fieldId)
  {
    // Uses an empty filter, which matches every option, and no selected raw value, so no custom
    // entry is appended.
    return getEntriesFor(fieldId, "", null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DataEntry> getEntriesFor(String fieldId, String filter, final String selectedRawValue)
  {
    if (!fieldId.startsWith(SetAssetFieldActionFactory.VALUE_PREFIX))
    {
      // Ids without the prefix were not built by the factory's valueField, so this generator gives
      // null for them.
      return null;
    }

    // For example "inventoryFieldValue.abc" gives the key "abc".
    String fieldKey = fieldId.substring(SetAssetFieldActionFactory.VALUE_PREFIX.length());
    AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(fieldKey);
    if (fieldDefinition == null || fieldDefinition.getEditInformation() == null
        || !fieldDefinition.getEditInformation().isEnabled())
    {
      // A field that was removed or is no longer editable gives an empty list rather than null.
      return List.of(); // field not available any more
    }
    if (fieldDefinition.getDisplayType() == AssetFieldUser.TYPE_USER)
    {
      // The selected raw value is not passed on, so the custom-value step below does not run for
      // user fields.
      return FilterableFieldListGenerator.getInstance().getEntriesFor("userValueToSet", filter, null);
    }

    List<DataEntry> result = new ArrayList<>();
    if (fieldDefinition instanceof HasSelectOptions)
    {
      // A null filter becomes empty, and an empty string is contained in every label.
      String filterString = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
      Collection<SelectOption> selectOptions = ((HasSelectOptions)fieldDefinition).getSelectOptions(false);
      for (SelectOption<?> selectOption : selectOptions)
      {
        // The label is used both to filter and to display, with the value as fallback; an option
        // whose label and value are both null is skipped.
        String tempFilter = selectOption.getLabel() == null ? selectOption.getValue() : selectOption.getLabel();
        if (tempFilter != null && tempFilter.toLowerCase(Locale.ROOT).contains(filterString))
        {
          result.add(new DataEntry(selectOption.getValue(), tempFilter, null, selectOption.getLevel()));
        }
      }
    }
    // Only fields that allow custom values keep a raw value outside the options; e.g. a selected
    // "X" with no entry of value "X" is added with value and label "X" at level 0.
    if (selectedRawValue != null && !selectedRawValue.isEmpty() && fieldDefinition instanceof SelectableField<?> field
        && field.allowsCustomValue())
    {
      if (result.stream().noneMatch(e -> selectedRawValue.equals(e.getValue())))
      {
        result.add(new DataEntry(selectedRawValue, selectedRawValue, null, 0));
      }
    }
    return result;
  }

  @Override
  public List<Field> generateFilterableFieldList()
  {
    // This generator offers no filterable fields.
    return List.of();
  }
}
