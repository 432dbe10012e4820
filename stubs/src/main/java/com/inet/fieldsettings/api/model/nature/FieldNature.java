// Stand-in for the platform's nature of a field setting, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model.nature;

import java.util.List;

import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;

/**
 * Where a field comes from: made by the user ({@link CustomNature}) or registered by the program
 * ({@link RegisteredNature}).
 */
public abstract class FieldNature {

    /** @return the type of the field, null if the setting's properties decide */
    public abstract FieldSettingsType getType();

    /**
     * @param key the key of a sub-list of options, null for the field's options
     * @param setting the setting of the field
     * @return the options of a select field
     */
    public abstract List<SelectOption> getSelectOptions( String key, GenericFieldSetting setting );

    /** @return whether the default value can be set */
    public boolean canConfigureDefaultValue() {
        return true;
    }
}
