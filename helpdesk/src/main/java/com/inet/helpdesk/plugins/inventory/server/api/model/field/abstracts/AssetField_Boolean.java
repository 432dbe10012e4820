package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;

import javax.annotation.Nullable;

/**
 * A boolean field.
 */
public class AssetField_Boolean extends AssetFieldWithConfigurableDefault<Boolean> {
    
    /**
     * Create a new field instance.
     * 
     * @param key the key of the field
     * @param defaultValue the default value if nothing is preset by lower level asset component
     * @param sortPrio the default prio (if new values are added to the global range, higher values will be more significant)
     */
    public AssetField_Boolean(String key, Boolean defaultValue, int sortPrio) {
        super(key, defaultValue, sortPrio, FieldSettingsType.TYPE_BOOLEAN, FieldTypeFactory.auto());
    }

    @Override
    public Boolean getValueFromIndexedValue(@Nullable Object indexedValue) {
        if(indexedValue == null) {
            return null;
        }
        // The index holds booleans as 1 or 0, either as String or as Integer. Anything else,
        // including a Boolean object or the text "true", throws IllegalStateException.
        if("1".equals(indexedValue) || Integer.valueOf(1).equals(indexedValue)) {
            return true;
        }
        if("0".equals(indexedValue) || Integer.valueOf(0).equals(indexedValue)) {
            return false;
        }
        throw new IllegalStateException("Indexed value for type boolean cannot be: " + indexedValue.toString());
    }
    
    @Override
    public void setDefaultValue(@Nullable String value) {
        // Boolean.valueOf gives true only for "true", ignoring case. Null and any other text give
        // false, so the default set here is never null.
        Boolean b = Boolean.valueOf(value);
        
        setDefaultValue(b);
    }

}
