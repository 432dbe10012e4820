// Stand-in for the platform's field, written from the program's calls; not the maker's code.
package com.inet.field;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.id.GUID;
import com.inet.search.SearchTag;

/**
 * A named value of an entry (a ticket, an asset), with its default value, its type and its search tag.
 * With {@link FieldTypeFactory#auto()} the type follows the type argument of the field's class; with
 * {@link FieldTypeFactory#custom()} the field makes it in {@link #createFieldType()}. Two fields are equal if
 * they have the same class and key.
 * @param <VALUE> the type of the value
 */
public abstract class Field<VALUE> {

    /** The translations of the fields' common texts. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.field.i18n.LanguageResources", Field.class );

    private final String           key;

    private VALUE                  defaultValue;

    private final transient FieldTypeFactory factory;

    private transient volatile FieldType<VALUE> fieldType;

    private transient volatile SearchTag searchTag;

    private transient volatile boolean searchTagCreated;

    /**
     * @param key the key
     * @param defaultValue the value of an entry that has none
     * @param factory how the type and search tag are made
     */
    protected Field( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.factory = factory == null ? FieldTypeFactory.auto() : factory;
    }

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** @return the label; the key unless a field has another */
    public String getLabel() {
        return key;
    }

    /**
     * @param locale the language
     * @return the label in the language; this one does not depend on it
     */
    public String getLabel( java.util.Locale locale ) {
        return getLabel();
    }

    /** @return the default value */
    public VALUE getDefaultValue() {
        return defaultValue;
    }

    /** @param value the new default value */
    public void setDefaultValue( VALUE value ) {
        this.defaultValue = value;
    }

    /**
     * Checks a value.
     * @param value the value
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is not valid
     */
    public void validate( VALUE value ) {
        // every value is valid unless a field says otherwise
    }

    /**
     * Returns the value if it is valid, else the default value.
     * @param value the value
     * @param entryID the ID of the entry, can be null
     * @return a valid value
     */
    public VALUE getValidOrDefaultValue( VALUE value, GUID entryID ) {
        try {
            validate( value );
            return value;
        } catch( RuntimeException e ) {
            return copyValue( defaultValue );
        }
    }

    /**
     * Copies a value, so that a changeable value is not shared.
     * @param value the value
     * @return the copy; the value itself for values that can't change
     */
    public VALUE copyValue( VALUE value ) {
        return value;
    }

    /** @return the type of the values, made on first use */
    public FieldType<VALUE> getFieldType() {
        FieldType<VALUE> type = fieldType;
        if( type == null ) {
            synchronized( this ) {
                if( fieldType == null ) {
                    fieldType = factory.getSetting() != null ? createFieldType( factory.getSetting() ) : createFieldType();
                }
                type = fieldType;
            }
        }
        return type;
    }

    /**
     * Makes the type of the values. This one follows the type argument of the field's class.
     * @return the type
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public FieldType<VALUE> createFieldType() {
        Class<?> valueClass = resolveValueClass();
        FieldType type;
        if( valueClass == Integer.class ) {
            type = new FieldTypeInteger( key, this::getLabel );
        } else if( valueClass == Long.class ) {
            type = new FieldTypeDate( key, this::getLabel, true );
        } else if( valueClass == Double.class ) {
            type = new FieldTypeDouble( key, this::getLabel );
        } else if( valueClass == Boolean.class ) {
            type = new FieldTypeBoolean( key, this::getLabel );
        } else if( valueClass == GUID.class ) {
            type = new FieldTypeGUID( key, this::getLabel );
        } else if( valueClass == String.class ) {
            type = new FieldTypeString( key, this::getLabel );
        } else {
            type = new FieldType( key, this::getLabel );
        }
        return type;
    }

    /**
     * Makes the type of the values of a field that a setting defines (see {@link FieldTypeFactory#custom(com.inet.fieldsettings.api.model.GenericFieldSetting)}).
     * This one ignores the setting.
     * @param setting the setting
     * @return the type
     */
    public FieldType<VALUE> createFieldType( Object setting ) {
        return createFieldType();
    }

    /** @return the search tag, null if the field has none */
    public SearchTag getSearchTag() {
        if( !searchTagCreated ) {
            synchronized( this ) {
                if( !searchTagCreated ) {
                    searchTag = factory.hasSearchTag() ? getFieldType().createSearchTag( this::getLabel, factory ) : null;
                    searchTagCreated = true;
                }
            }
        }
        return searchTag;
    }

    /**
     * @return the class of the values, as the field's class declares its type argument
     */
    public Class<?> getValueType() {
        return resolveValueClass();
    }

    private Class<?> resolveValueClass() {
        if( defaultValue != null && getClass().getTypeParameters().length == 0 && isPlain( defaultValue.getClass() ) ) {
            return defaultValue.getClass();
        }
        Type value = declaredValueType();
        if( value instanceof ParameterizedType ) {
            value = ((ParameterizedType)value).getRawType();
        }
        if( value instanceof Class ) {
            return (Class<?>)value;
        }
        return defaultValue != null ? defaultValue.getClass() : Object.class;
    }

    /**
     * @return the type of the values as the field's class declares it, e.g. {@code Set<Integer>}
     */
    public Type getGenericType() {
        Type value = declaredValueType();
        if( value == null || value instanceof TypeVariable ) {
            return defaultValue != null ? defaultValue.getClass() : Object.class;
        }
        return value;
    }

    /**
     * @return the type argument of Field as the field's class and its superclasses bind it, or null
     */
    private Type declaredValueType() {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> cls = getClass();
        while( cls != null && cls != Field.class ) {
            Type sup = cls.getGenericSuperclass();
            Class<?> raw = sup instanceof ParameterizedType ? (Class<?>)((ParameterizedType)sup).getRawType() : (Class<?>)sup;
            if( sup instanceof ParameterizedType ) {
                Type[] args = ((ParameterizedType)sup).getActualTypeArguments();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                for( int i = 0; i < vars.length && i < args.length; i++ ) {
                    Type arg = args[i];
                    while( arg instanceof TypeVariable && bindings.containsKey( arg ) ) {
                        arg = bindings.get( arg );
                    }
                    bindings.put( vars[i], arg );
                }
            }
            cls = raw;
        }
        return bindings.get( Field.class.getTypeParameters()[0] );
    }

    private static boolean isPlain( Class<?> cls ) {
        return cls == String.class || cls == Integer.class || cls == Long.class || cls == Double.class || cls == Boolean.class || cls == GUID.class;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj == this || (obj != null && obj.getClass() == getClass() && key.equals( ((Field<?>)obj).key ));
    }

    @Override
    public String toString() {
        return key;
    }
}
