// Stand-in for the platform's user and group field base, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;

/**
 * A named value of a user account or a group, with its default value and its checks. Two fields are equal if they
 * have the same key and are both user fields or both group fields.
 * @param <VALUE> the type of the value
 */
public abstract class Field<VALUE> extends com.inet.field.Field<VALUE> {

    /**
     * Creates a field.
     * @param key the unique key
     * @param defaultValue the value of an entry that has none
     * @param factory describes the field type, may be null
     */
    protected Field( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        super( key, defaultValue, factory );
        if( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "key must not be empty" );
        }
    }

    /**
     * @param locale the language
     * @return the display label in this language; the label of the current language here
     */
    public String getLabel( Locale locale ) {
        return getLabel();
    }

    /**
     * @return the class of the values: the type argument that the field's class gives, else the class of the default
     *         value, else Object
     */
    public Class<?> getValueType() {
        Class<?> cls = getClass();
        while( cls != null && cls != Object.class ) {
            Type superType = cls.getGenericSuperclass();
            if( superType instanceof ParameterizedType && Field.class.isAssignableFrom( (Class<?>)((ParameterizedType)superType).getRawType() ) ) {
                Type arg = ((ParameterizedType)superType).getActualTypeArguments()[0];
                if( arg instanceof Class ) {
                    return (Class<?>)arg;
                }
                if( arg instanceof ParameterizedType ) {
                    return (Class<?>)((ParameterizedType)arg).getRawType();
                }
            }
            cls = cls.getSuperclass();
        }
        // the stored default, not an override of getDefaultValue, which may ask for the value type itself
        VALUE defaultValue = super.getDefaultValue();
        return defaultValue == null ? Object.class : defaultValue.getClass();
    }

    /**
     * Returns the value if it is valid, else the default value.
     * @param value the value
     * @param entryID the ID of the user or group, may be null
     * @return a valid value
     */
    public VALUE getValidOrDefaultValue( VALUE value, GUID entryID ) {
        try {
            validate( value );
            return value;
        } catch( RuntimeException ex ) {
            return copyValue( getDefaultValue() );
        }
    }

    /**
     * @return the value that the privileged (system) user has for this field
     */
    public VALUE getValueForPrivilegedUser() {
        return copyValue( getDefaultValue() );
    }

    /**
     * Copies a value, so that a changeable value is not shared.
     * @param value the value
     * @return the copy; the value itself for unchangeable values
     */
    public VALUE copyValue( VALUE value ) {
        return value;
    }

    /**
     * @param value the value
     * @return the text for display
     */
    public String getDisplayValue( VALUE value ) {
        return value == null ? "" : String.valueOf( value );
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj == this || (obj instanceof Field && getKey().equals( ((Field<?>)obj).getKey() ) && (this instanceof UserField) == (obj instanceof UserField));
    }
}
