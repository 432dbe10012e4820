// Stand-in for the platform's configuration UI model (a check box), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A check box property.
 */
public class BooleanConfigProperty extends ConfigProperty {

    private final String defaultValue;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param defaultValue the default value
     */
    public BooleanConfigProperty( int sortId, String key, String type, String displayName, String value, String description, String defaultValue ) {
        super( sortId, key, type, displayName, value, description, null );
        this.defaultValue = defaultValue;
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param defaultValue the default value
     */
    public BooleanConfigProperty( int sortId, String key, String type, String displayName, String value, String description, boolean defaultValue ) {
        this( sortId, key, type, displayName, value, description, Boolean.toString( defaultValue ) );
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param defaultValue the default value
     */
    public BooleanConfigProperty( int sortId, String key, String displayName, String value, String description, String defaultValue ) {
        this( sortId, key, "Boolean", displayName, value, description, defaultValue );
    }

    /** @return the default value */
    public String getDefaultValue() {
        return defaultValue;
    }
}
