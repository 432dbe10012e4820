// Stand-in for the platform's configuration UI model (a property), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A property of the configuration dialog: an input of some type for a key.
 */
public class ConfigProperty {

    private int    sortId;

    private String key;

    private String type;

    private String displayName;

    private Object value;

    private String description;

    private String placeholder;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param placeholder the placeholder or help text
     */
    public ConfigProperty( int sortId, String key, String type, String displayName, String value, String description, String placeholder ) {
        this( sortId, key, type, displayName, (Object)value, description, placeholder );
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param placeholder the placeholder or help text
     */
    protected ConfigProperty( int sortId, String key, String type, String displayName, Object value, String description, String placeholder ) {
        this.sortId = sortId;
        this.key = key;
        this.type = type;
        this.displayName = displayName;
        this.value = value;
        this.description = description;
        this.placeholder = placeholder;
    }

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** @return the type of the input */
    public String getType() {
        return type;
    }

    /** @return the label */
    public String getDisplayName() {
        return displayName;
    }

    /** @return the value */
    public Object getValue() {
        return value;
    }

    /** @param value the value */
    public void setValue( Object value ) {
        this.value = value;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return key + '=' + value;
    }
}
