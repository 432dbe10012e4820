// Stand-in for the platform's settings of a configuration dialog, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;

/**
 * The values of a configuration dialog: the changed values not yet saved, over the values of the
 * configuration that the dialog edits.
 */
public class ConfigStructureSettings {

    private final Configuration configuration;

    private final Properties    changed;

    private final Locale        locale;

    private final boolean       filter;

    /**
     * Settings of the current configuration with no changes.
     */
    public ConfigStructureSettings() {
        this( ConfigurationManager.getInstance().getCurrent(), new Properties(), Locale.getDefault(), false );
    }

    /**
     * @param configuration the configuration that the dialog edits
     * @param changed the changed values
     * @param locale the language of the dialog
     * @param filter whether the structure is requested for a search filter only
     */
    public ConfigStructureSettings( Configuration configuration, Properties changed, Locale locale, boolean filter ) {
        this.configuration = configuration;
        this.changed = changed == null ? new Properties() : changed;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.filter = filter;
    }

    /** @return the language of the dialog */
    public Locale getLocale() {
        return locale;
    }

    /** @return whether the structure is requested for a search filter only */
    public boolean isFilter() {
        return filter;
    }

    /** @return the changed values */
    public Properties getValues() {
        return changed;
    }

    /** @return the keys of the changed values */
    public Set<String> keySet() {
        return changed.stringPropertyNames();
    }

    /**
     * @param key a key
     * @return the changed value, else the stored value or the key's default
     */
    public String getValue( ConfigKey key ) {
        String value = changed.getProperty( key.getKey() );
        return value != null ? value : configuration.get( key );
    }

    /**
     * @param key a key name
     * @return the changed value, else the stored value, else the default of a known key
     */
    public String getValue( String key ) {
        String value = changed.getProperty( key );
        if( value == null ) {
            value = configuration.get( key );
        }
        if( value == null ) {
            ConfigKey configKey = ConfigKey.valueOf( key );
            value = configKey == null ? null : configKey.getDefault();
        }
        return value;
    }

    /**
     * @param key a key
     * @param type the type of the JSON value
     * @param <T> the type
     * @return the value read from JSON, or null
     */
    public <T> T getValue( ConfigKey key, Class<T> type ) {
        return fromJson( getValue( key ), type );
    }

    /**
     * @param key a key name
     * @param type the type of the JSON value
     * @param <T> the type
     * @return the value read from JSON, or null
     */
    public <T> T getValue( String key, Class<T> type ) {
        return fromJson( getValue( key ), type );
    }

    /**
     * @param key a key
     * @return the stored value or the key's default, without the changes
     */
    public String getOriginalValue( ConfigKey key ) {
        return configuration.get( key );
    }

    /**
     * @param key a key name
     * @return the changed value or null
     */
    public String getChangedValue( String key ) {
        return changed.getProperty( key );
    }

    /**
     * @param key a key name
     * @param type the type of the JSON value
     * @param <T> the type
     * @return the changed value read from JSON, or null
     */
    public <T> T getChangedValue( String key, Class<T> type ) {
        return fromJson( changed.getProperty( key ), type );
    }

    /**
     * @param key a key
     * @param type the type of the JSON value
     * @param <T> the type
     * @return the changed value read from JSON, or null
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        return getChangedValue( key.getKey(), type );
    }

    /**
     * Saves a value into the configuration.
     * @param key the key
     * @param value the value, null removes it
     */
    public void save( ConfigKey key, String value ) {
        save( key.getKey(), value );
    }

    /**
     * Saves a value into the configuration.
     * @param key the key name
     * @param value the value, null removes it
     */
    public void save( String key, String value ) {
        configuration.put( key, value );
        changed.remove( key );
    }

    private static <T> T fromJson( String value, Class<T> type ) {
        if( value == null || value.isEmpty() ) {
            return null;
        }
        return IOFunctions.fromJsonNullable( value, type );
    }
}
