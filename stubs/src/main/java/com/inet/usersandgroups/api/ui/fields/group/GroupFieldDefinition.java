// Stand-in for the platform's form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.Collections;
import java.util.List;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A form field that shows and edits a value of a group.
 * @param <T> the value type
 */
public abstract class GroupFieldDefinition<T> extends FieldDefinition {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the group field
     * @param fieldType the type of the input
     * @param priority the order in the panel
     */
    protected GroupFieldDefinition( String groupKey, String fieldKey, String fieldType, int priority ) {
        super( groupKey, fieldKey, fieldType, priority );
    }

    /**
     * @return the group field of the same key, or null
     */
    public UserGroupField<Object> getGroupField() {
        return UsersAndGroups.getGroupFieldByKey( getFieldKey() );
    }

    /**
     * @param group a group
     * @return whether the field is shown for it
     */
    public boolean isAvailable( UserGroupInfo group ) {
        return true;
    }

    /**
     * @param group a group, may be null for a new one
     * @return the value to show
     */
    public FieldValue getFieldValue( UserGroupInfo group ) {
        UserGroupField<Object> field = getGroupField();
        if( field == null ) {
            return new FieldValue( "" );
        }
        Object value = group == null ? field.getDefaultValue() : group.getValue( field );
        return new FieldValue( value == null ? "" : field.getDisplayValue( value ) );
    }

    /**
     * @param value the value as text
     * @return the value
     */
    public abstract T convertFromString( String value );

    @Override
    public Type getGroupingType() {
        return Type.group;
    }

    /**
     * @param value a value
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is not valid
     */
    public void validate( Object value ) {
        UserGroupField<Object> field = getGroupField();
        if( field != null ) {
            field.validate( value );
        }
    }

    /**
     * Puts a value into the changes of a group.
     * @param group the group, null for a new one
     * @param data the changes
     * @param value the value
     */
    public void save( UserGroupInfo group, UserGroupUpdateData data, Object value ) {
        UserGroupField<Object> field = getGroupField();
        if( field != null ) {
            data.getUserGroupData().put( field, value );
        }
    }

    /**
     * @return the keys of other group fields that this form field changes
     */
    public List<String> getAssociatedFieldKeys() {
        return Collections.emptyList();
    }
}
