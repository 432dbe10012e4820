// Stand-in for the platform's changeable field values of an account, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

/**
 * The values of user fields, e.g. for creating or changing an account. Only the fields that were put are included.
 */
public class MutableUserData {

    private final Map<UserField<Object>, Object> values = new LinkedHashMap<>();

    /**
     * Creates empty data.
     */
    public MutableUserData() {
    }

    /**
     * Creates data with one value.
     * @param field the field
     * @param value the value
     * @param <VALUE> the value type
     * @return the data
     */
    public static <VALUE> MutableUserData of( UserField<VALUE> field, VALUE value ) {
        MutableUserData data = new MutableUserData();
        data.put( field, value );
        return data;
    }

    /**
     * Creates data with two values.
     * @param field1 the first field
     * @param value1 its value
     * @param field2 the second field
     * @param value2 its value
     * @param <V1> the first value type
     * @param <V2> the second value type
     * @return the data
     */
    public static <V1, V2> MutableUserData of( UserField<V1> field1, V1 value1, UserField<V2> field2, V2 value2 ) {
        MutableUserData data = of( field1, value1 );
        data.put( field2, value2 );
        return data;
    }

    /**
     * Creates data that holds a valid value for each of the given fields: the loaded value if it is valid, else the
     * field's default.
     * @param accountID the ID of the account
     * @param fields the fields to include
     * @param loadedValues the loaded values
     * @return the data
     */
    public static MutableUserData createAndFillWithValidValues( GUID accountID, List<UserField<Object>> fields, Map<UserField<Object>, Object> loadedValues ) {
        MutableUserData data = new MutableUserData();
        for( UserField<Object> field : fields ) {
            Object value = loadedValues.containsKey( field ) ? loadedValues.get( field ) : field.getDefaultValue();
            data.values.put( field, field.getValidOrDefaultValue( value, accountID ) );
        }
        return data;
    }

    /**
     * Sets a value after checking it.
     * @param field the field
     * @param value the value
     * @param <VALUE> the value type
     * @throws com.inet.usersandgroups.api.FieldValidationException if the value is not valid
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( UserField<VALUE> field, VALUE value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field must not be null" );
        }
        field.validate( value );
        values.put( (UserField<Object>)field, value );
    }

    /**
     * @param field the field
     * @param <VALUE> the value type
     * @return the value, null if the field is not included
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserField<VALUE> field ) {
        return (VALUE)values.get( field );
    }

    /**
     * @param field the field
     * @return whether a value was put for the field
     */
    public boolean containsField( UserField<?> field ) {
        return values.containsKey( field );
    }

    /**
     * Removes the value of a field.
     * @param field the field
     */
    public void remove( UserField<?> field ) {
        values.remove( field );
    }

    /**
     * @return the included fields, a copy that the caller may change
     */
    public Set<UserField<Object>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    /**
     * @return whether no field is included
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return a copy of the data, the values copied by their fields
     */
    public MutableUserData copy() {
        MutableUserData copy = new MutableUserData();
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
    public MutableUserData copyWithSpecifiedFieldsOnly( Collection fields, boolean fillWithDefaults ) {
        MutableUserData copy = new MutableUserData();
        for( Object obj : fields ) {
            UserField<Object> field = (UserField<Object>)obj;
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
        return obj instanceof MutableUserData && values.equals( ((MutableUserData)obj).values );
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
