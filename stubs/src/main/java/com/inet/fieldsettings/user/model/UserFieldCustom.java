// Stand-in for the platform's user field made from a setting, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user.model;

import java.lang.reflect.ParameterizedType;
import java.util.Locale;
import java.util.Map;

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
        Map<String, String> labels = UserFieldSettingsManager.getInstance().getLabels( getKey() );
        String label = labels.get( Locale.getDefault().getLanguage() );
        if( label == null ) {
            label = labels.get( "default" );
        }
        return label != null ? label : getKey();
    }

    /**
     * @return the class of the values of the field's type, e.g. String for a text field
     */
    @Override
    public Class<?> getValueType() {
        for( Class<?> cls = getFieldType().getClass(); cls != null; cls = cls.getSuperclass() ) {
            if( cls.getGenericSuperclass() instanceof ParameterizedType && ((ParameterizedType)cls.getGenericSuperclass()).getActualTypeArguments()[0] instanceof Class ) {
                return (Class<?>)((ParameterizedType)cls.getGenericSuperclass()).getActualTypeArguments()[0];
            }
        }
        return super.getValueType();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public FieldType<T> createFieldType() {
        return (FieldType<T>)setting.getType().toFieldType( setting, this::getLabel );
    }
}
