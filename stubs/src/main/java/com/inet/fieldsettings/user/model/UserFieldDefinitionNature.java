// Stand-in for the platform's nature of registered user fields, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user.model;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * The nature of a user field that the program registers; its type follows the input type of its definition.
 */
@SuppressWarnings( "rawtypes" )
public class UserFieldDefinitionNature extends RegisteredNature<UserFieldDefinition> {

    private final UserFieldDefinition definition;

    /**
     * @param definition the definition of the field
     */
    public UserFieldDefinitionNature( UserFieldDefinition definition ) {
        this.definition = definition;
    }

    @Override
    public UserFieldDefinition getDefinition() {
        return definition;
    }

    @Override
    public FieldSettingsType getType() {
        return getTypeForDefinition( definition );
    }

    /**
     * @param definition the definition of a user field
     * @return the type of its settings
     * @throws IllegalArgumentException if the field can't be configured
     */
    public static FieldSettingsType getTypeForDefinition( UserFieldDefinition<?> definition ) {
        String type = definition.getFieldType();
        if( type != null ) {
            switch( type ) {
                case "fieldtype_string":
                case "fieldtype_email":
                    return FieldSettingsType.TYPE_TEXT;
                case "fieldtype_multiline":
                    return FieldSettingsType.TYPE_MULTILINE_TEXT;
                case "fieldtype_integer":
                    return FieldSettingsType.TYPE_NUMBER;
                case "fieldtype_double":
                    return FieldSettingsType.TYPE_DOUBLE;
                case "fieldtype_currency":
                    return FieldSettingsType.TYPE_CURRENCY;
                case "fieldtype_boolean":
                    return FieldSettingsType.TYPE_BOOLEAN;
                case "fieldtype_date":
                    return FieldSettingsType.TYPE_DATE;
                case "fieldtype_date_time":
                    return FieldSettingsType.TYPE_DATE_TIME;
                case "fieldtype_time":
                    return FieldSettingsType.TYPE_TIME;
                case "fieldtype_select":
                    return FieldSettingsType.TYPE_SELECT;
                case "fieldtype_link":
                    return FieldSettingsType.TYPE_LINK;
                default:
            }
        }
        throw new IllegalArgumentException( "unsupported type: " + type );
    }
}
