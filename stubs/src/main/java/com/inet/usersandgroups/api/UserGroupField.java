// Stand-in for the platform's group field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import com.inet.field.fieldtypes.FieldTypeFactory;

/**
 * A field of a user group.
 * @param <VALUE> the type of the value
 */
public class UserGroupField<VALUE> extends Field<VALUE> {

    /**
     * Creates a field without default value.
     * @param key the key
     */
    public UserGroupField( String key ) {
        this( key, null, null );
    }

    /**
     * Creates a field.
     * @param key the key
     * @param defaultValue the default value
     */
    public UserGroupField( String key, VALUE defaultValue ) {
        this( key, defaultValue, null );
    }

    /**
     * Creates a field.
     * @param key the key
     * @param defaultValue the default value
     * @param factory the field type description
     */
    public UserGroupField( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        super( key, defaultValue, factory );
    }
}
