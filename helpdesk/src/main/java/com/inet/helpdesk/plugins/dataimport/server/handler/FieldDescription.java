package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.annotations.JsonData;

/**
 * A field that the columns of an import can be mapped to: its key, its label, its display type and whether it is mandatory.
 */
@JsonData
public class FieldDescription {

    private String key;
    private String displayName;
    private String type;
    private boolean mandatory;

    /**
     * For the JSON reader.
     */
    private FieldDescription() {
    }

    /**
     * Creates an optional text field.
     * @param key the key of the field
     * @param displayName the label of the field
     */
    public FieldDescription( String key, String displayName ) {
        this( key, displayName, "text", false );
    }

    /**
     * Creates a field.
     * @param key the key of the field
     * @param displayName the label of the field
     * @param type the display type of the field
     * @param mandatory whether the field is mandatory
     */
    public FieldDescription( String key, String displayName, String type, boolean mandatory ) {
        this.key = key;
        this.displayName = displayName;
        this.type = type;
        this.mandatory = mandatory;
    }

    /**
     * @return the key of the field
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label of the field
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the display type of the field
     */
    public String getType() {
        return type;
    }

    /**
     * @return whether the field is mandatory
     */
    public boolean isMandatory() {
        return mandatory;
    }
}
