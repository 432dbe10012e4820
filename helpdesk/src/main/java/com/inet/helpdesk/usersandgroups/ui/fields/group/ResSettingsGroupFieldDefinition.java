package com.inet.helpdesk.usersandgroups.ui.fields.group;

import java.util.List;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A check box for one bit of the settings of a resource ({@link HDUsersAndGroups#RES_FIELD_SETTINGS}), or of another
 * bit field of the resource.
 */
public class ResSettingsGroupFieldDefinition extends GroupFieldDefinition<Boolean> {

    private static final String FIELD_TYPE = "fieldtype_checkbox";

    private final int           bit;

    private final UserGroupField<Integer> field;

    /**
     * @param groupKey the key of the panel of the field
     * @param priority the position of the field
     * @param bit the bit of the field, e.g. {@link ResourceFieldSettings}
     */
    public ResSettingsGroupFieldDefinition( String groupKey, int priority, int bit ) {
        this( groupKey, priority, bit, HDUsersAndGroups.RES_FIELD_SETTINGS );
    }

    /**
     * @param groupKey the key of the panel of the field
     * @param priority the position of the field
     * @param bit the bit of the field
     * @param field the bit field of the resource
     */
    protected ResSettingsGroupFieldDefinition( String groupKey, int priority, int bit, UserGroupField<Integer> field ) {
        super( groupKey, field.getKey() + bit, FIELD_TYPE, priority );
        this.bit = bit;
        this.field = field;
    }

    @Override
    public String getLabel() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "field." + getFieldKey() );
    }

    @Override
    public List<String> getAssociatedFieldKeys() {
        return List.of( field.getKey() );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        Integer value = group == null ? null : group.getValue( field );
        if( value == null ) {
            value = field.getDefaultValue();
        }
        return new FieldValue( String.valueOf( value != null && (value.intValue() & bit) != 0 ) );
    }

    @Override
    public Boolean convertFromString( String value ) {
        return Boolean.valueOf( value );
    }

    @Override
    public void validate( Object value ) {
        // a check box is always valid
    }

    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData data, Object value ) {
        // other bits may be changed in the same update, so the pending value comes first
        Integer current = data.getUserGroupData().get( field );
        if( current == null && group != null ) {
            current = group.getValue( field );
        }
        if( current == null ) {
            current = field.getDefaultValue();
        }
        int bits = current == null ? 0 : current.intValue();
        boolean set = value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean( String.valueOf( value ) );
        bits = set ? bits | bit : bits & ~bit;
        data.getUserGroupData().put( field, Integer.valueOf( bits ) );
    }
}
