package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;

import javax.annotation.Nullable;

/**
 * An {@link AssetField} that has a option to configure a default value. 
 *
 * @param <VALUE> the type of the field value
 */
public abstract class AssetFieldWithConfigurableDefault<VALUE> extends AssetFieldWithDefinition<VALUE> implements ConfigurableDefaultValue {
    
    /**
     * Create an new Field instance. 
     * 
     * @param key the key of the field
     * @param defaultValue the default value that is used as end value, if no value is provided by any lower level
     * @param sortPrio default sort prio (higher prio values will affect global ranges more significantly if new values are added)
     * @param displayType the display type of the field.
     * @param factory a factory for a field type
     */
    public AssetFieldWithConfigurableDefault(String key, VALUE defaultValue, int sortPrio, FieldSettingsType displayType, FieldTypeFactory factory) {
        super(key, defaultValue, sortPrio, displayType, factory);
    }

    /**
     * Change the default value for the field. 
     * 
     * @param value the new default value
     */
    public void setDefaultValue(@Nullable String value) {
        // The string is parsed by the field type's valueOf first. The result then passes
        // AssetField.setDefaultValue, which validates it unless it is null or "".
        super.setDefaultValue(valueOf(value));
    }
    
    /**
     * Set the the value as default value for this field.
     * 
     * @param value the value to use
     */
    protected void setDefaultValueInField(VALUE value) {
        // Takes an already typed value and skips string parsing. Validation in
        // AssetField.setDefaultValue still applies.
        super.setDefaultValue(value);
    }
}
