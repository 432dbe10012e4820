// Stand-in for the platform's changeable field values of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The values of group fields. Only the fields that were put are included.
 */
public class MutableUserGroupData {

    private final Map<UserGroupField<Object>, Object> values = new LinkedHashMap<>();

    /**
     * Creates empty data.
     */
    public MutableUserGroupData() {
    }

    /**
     * Creates data that holds a valid value for each of the given fields: the loaded value if it is valid, else the
     * field's default.
     * @param groupID the ID of the group
     * @param fields the fields to include
     * @param loadedValues the loaded values
     * @return the data
     */
    public static MutableUserGroupData createAndFillWithValidValues( GUID groupID, List<UserGroupField<Object>> fields, Map<UserGroupField<Object>, Object> loadedValues ) {
        MutableUserGroupData data = new MutableUserGroupData();
        for( UserGroupField<Object> field : fields ) {
            Object value = loadedValues.containsKey( field ) ? loadedValues.get( field ) : field.getDefaultValue();
            data.values.put( field, field.getValidOrDefaultValue( value, groupID ) );
        }
        return data;
    }

    /**
     * Sets a value after checking it.
     * @param field the field
     * @param value the value
     * @param <VALUE> the value type
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( UserGroupField<VALUE> field, VALUE value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field must not be null" );
        }
        field.validate( value );
        values.put( (UserGroupField<Object>)field, value );
    }

    /**
     * @param field the field
     * @param <VALUE> the value type
     * @return the value, null if not included
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserGroupField<VALUE> field ) {
        return (VALUE)values.get( field );
    }

    /**
     * @param field the field
     * @return whether a value was put for it
     */
    public boolean containsField( UserGroupField<?> field ) {
        return values.containsKey( field );
    }

    /**
     * @param field the field whose value is removed
     */
    public void remove( UserGroupField<?> field ) {
        values.remove( field );
    }

    /**
     * @return the included fields, a copy that the caller may change
     */
    public Set<UserGroupField<Object>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    /**
     * @return whether no field is included
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return a copy, the values copied by their fields
     */
    public MutableUserGroupData copy() {
        MutableUserGroupData copy = new MutableUserGroupData();
        values.forEach( ( field, value ) -> copy.values.put( field, field.copyValue( value ) ) );
        return copy;
    }

    /**
     * Copies the values of the given fields only.
     * @param fields the fields to keep
     * @param fillWithDefaults true: the default value for the fields that this data does not include; false: only the
     *            fields that this data includes (as an update of some fields needs)
     * @return the copy
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection fields, boolean fillWithDefaults ) {
        MutableUserGroupData copy = new MutableUserGroupData();
        for( Object obj : fields ) {
            UserGroupField<Object> field = (UserGroupField<Object>)obj;
            if( values.containsKey( field ) ) {
                copy.values.put( field, field.copyValue( values.get( field ) ) );
            } else if( fillWithDefaults ) {
                copy.values.put( field, field.copyValue( field.getDefaultValue() ) );
            }
        }
        return copy;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof MutableUserGroupData && values.equals( ((MutableUserGroupData)obj).values );
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
