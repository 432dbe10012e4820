// Stand-in for the platform's user field made from a setting, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user.model;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.usersandgroups.api.UserField;

/**
 * A user field that the user made; its type and label come from its setting.
 * @param <T> the type of the values
 */
public class UserFieldCustom<T> extends UserField<T> {

    private final GenericFieldSetting setting;

    /**
     * @param setting the setting of the field
     */
    public UserFieldCustom( GenericFieldSetting setting ) {
        this( setting, 0 );
    }

    /**
     * @param setting the setting of the field
     * @param searchPrio the weight of search hits
     */
    public UserFieldCustom( GenericFieldSetting setting, int searchPrio ) {
        super( setting.getKey(), null, FieldTypeFactory.custom( setting ).withSearchPrio( searchPrio ) );
        this.setting = setting;
    }

    @Override
    public String getLabel() {
        String label = UserFieldSettingsManager.getInstance().getLabel( getKey() );
        return label != null ? label : getKey();
    }

    /**
     * @return the class of the values of the setting's type, e.g. String for a text field
     */
    @Override
    public Class<?> getValueType() {
        return setting.getType().getValueType();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public FieldType<T> createFieldType() {
        return (FieldType<T>)setting.getType().toFieldType( setting, this::getLabel );
    }
}
