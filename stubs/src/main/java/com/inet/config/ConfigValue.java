// Stand-in for the platform's typed configuration value, written from the program's calls; not the maker's code.
package com.inet.config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import com.inet.lib.util.IOFunctions;

/**
 * The value of a {@link ConfigKey} in the current configuration, converted to the key's type. When the
 * stored text changes, the next {@link #get()} calls {@link #setValue(String)} with the new text; a value whose
 * class overrides setValue gets it as soon as the current configuration changes.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    private boolean         loaded;

    private String          strValue;

    private T               value;

    /** true while get() hands a new text to setValue; an override that reads get() then sees the old value */
    private boolean         updating;

    /**
     * @param key the key of the value
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
        // a value whose class takes the text itself (overrides setValue, e.g. to keep a derived field) gets it at once
        // and with each change of the current configuration, not only on the next get()
        try {
            if( getClass().getDeclaredMethod( "setValue", String.class ) != null ) {
                ConfigurationManager.getInstance().addConfigurationChangeListener( event -> {
                    if( event.isCurrentConfiguration() ) {
                        get();
                    }
                } );
                get();
            }
        } catch( NoSuchMethodException e ) {
            // read on the first get()
        } catch( RuntimeException e ) {
            // the class is not ready yet (e.g. its outer instance): read again on the first get()
            loaded = false;
        }
    }

    /** @return the key of the value */
    public ConfigKey getConfigKey() {
        return key;
    }

    /** @return the value, converted to the key's type; null if nothing is stored and there is no default */
    public synchronized T get() {
        if( updating ) {
            return value;
        }
        String str = getString();
        if( !loaded || !Objects.equals( str, strValue ) ) {
            updating = true;
            try {
                setValue( str );
            } catch( RuntimeException e ) {
                // a stored text that can't be converted counts as not set
                if( Objects.equals( str, key.getDefault() ) ) {
                    throw e;
                }
                setValue( key.getDefault() );
            } finally {
                updating = false;
            }
            strValue = str;
        }
        return value;
    }

    /** @return the text of the value in the configuration that this value reads */
    String getString() {
        return ConfigurationManager.getInstance().getCurrent().get( key );
    }

    /**
     * Takes a new text of the value.
     * @param strValue the text, can be null
     * @throws IllegalArgumentException if the text can't be converted
     */
    protected void setValue( String strValue ) throws IllegalArgumentException {
        T newValue = convert( strValue );
        this.value = newValue;
        this.strValue = strValue;
        this.loaded = true;
    }

    /**
     * Converts the text to the type of the key: plain types directly, types with {@code valueOf(String)}
     * or a String constructor through it, anything else from JSON.
     * @param strValue the text, can be null
     * @return the value
     * @throws IllegalArgumentException if the text can't be converted
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    protected T convert( String strValue ) throws IllegalArgumentException {
        Class<?> type = key.getType();
        if( strValue == null || type == null || type == String.class ) {
            return (T)strValue;
        }
        String str = strValue.trim();
        if( type == Boolean.class ) {
            return (T)Boolean.valueOf( str );
        }
        if( str.isEmpty() && type != Object.class ) {
            return null;
        }
        if( type == Integer.class ) {
            return (T)Integer.valueOf( str );
        }
        if( type == Long.class ) {
            return (T)Long.valueOf( str );
        }
        if( type == Double.class ) {
            return (T)Double.valueOf( str );
        }
        if( type == File.class ) {
            return (T)new File( str );
        }
        if( type.isEnum() ) {
            try {
                return (T)Enum.valueOf( (Class<Enum>)type, str );
            } catch( IllegalArgumentException e ) {
                if( str.matches( "\\d+" ) ) {
                    Object[] constants = type.getEnumConstants();
                    int idx = Integer.parseInt( str );
                    if( idx < constants.length ) {
                        return (T)constants[idx];
                    }
                }
                throw e;
            }
        }
        if( str.startsWith( "{" ) || str.startsWith( "[" ) || str.startsWith( "\"" ) ) {
            return (T)IOFunctions.fromJsonNullable( str, type );
        }
        try {
            Method valueOf = type.getMethod( "valueOf", String.class );
            if( Modifier.isStatic( valueOf.getModifiers() ) && type.isAssignableFrom( valueOf.getReturnType() ) ) {
                return (T)valueOf.invoke( null, str );
            }
        } catch( NoSuchMethodException e ) {
            // try a constructor
        } catch( ReflectiveOperationException e ) {
            throw new IllegalArgumentException( "Invalid value for " + key.getKey() + ": " + str, e );
        }
        try {
            Constructor<?> cons = type.getConstructor( String.class );
            return (T)cons.newInstance( str );
        } catch( NoSuchMethodException e ) {
            return (T)IOFunctions.fromJsonNullable( str, type );
        } catch( ReflectiveOperationException e ) {
            throw new IllegalArgumentException( "Invalid value for " + key.getKey() + ": " + str, e );
        }
    }

    @Override
    public String toString() {
        return String.valueOf( get() );
    }
}
