// Stand-in for the platform's nature of fields registered by the program, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model.nature;

import java.util.Collections;
import java.util.List;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.model.GenericFieldSetting;

/**
 * The nature of a field that the program registers, with its definition.
 * @param <D> the type of the definition
 */
public abstract class RegisteredNature<D> extends FieldNature {

    /** @return the definition of the field */
    public abstract D getDefinition();

    @Override
    public List<SelectOption> getSelectOptions( String key, GenericFieldSetting setting ) {
        return Collections.emptyList();
    }

    @Override
    public boolean canConfigureDefaultValue() {
        return getDefinition() instanceof ConfigurableDefaultValue;
    }
}
