// Stand-in for the platform's base of task planner part definitions, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * The stored form of a part of a task: the name of the factory that makes it and its properties.
 * @param <T> the concrete definition type
 */
public abstract class AbstractDefinition<T extends AbstractDefinition<T>> implements Serializable {

    private final String extensionName;
    private GUID uid;
    private final HashMap<String, String> properties = new HashMap<>();

    /**
     * Creates a definition.
     * @param extensionName the name of the factory
     * @param properties the start properties, may be null
     */
    protected AbstractDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties ) {
        this.extensionName = extensionName;
        this.uid = GUID.generateNew();
        if( properties != null ) {
            this.properties.putAll( properties );
        }
    }

    /**
     * @return the name of the factory
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the unique id of this definition
     */
    public GUID getUid() {
        return uid;
    }

    /**
     * @return the modifiable properties
     */
    @Nonnull
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @param key the key
     * @return the value or null
     */
    @Nullable
    public String getProperty( String key ) {
        return properties.get( key );
    }

    /**
     * Sets a property; a null value removes it.
     * @param key the key
     * @param value the value
     */
    public void setProperty( String key, String value ) {
        if( value == null ) {
            properties.remove( key );
        } else {
            properties.put( key, value );
        }
    }

    /**
     * @param key the key to remove
     * @return the old value
     */
    public String removeProperty( String key ) {
        return properties.remove( key );
    }

    /**
     * @return a copy with the same extension name, uid and properties
     */
    public T copyDefinition() {
        T copy = create( extensionName, new HashMap<>( properties ) );
        ((AbstractDefinition<?>)copy).uid = uid;
        return copy;
    }

    /**
     * Creates a new definition of the own type.
     * @param extensionName the name
     * @param properties the properties
     * @return the definition
     */
    protected abstract T create( String extensionName, Map<String, String> properties );

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + extensionName + "]" + properties;
    }
}
