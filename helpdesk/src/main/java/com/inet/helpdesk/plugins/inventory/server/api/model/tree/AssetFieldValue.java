package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

import com.inet.annotations.JsonData;

/**
 * The value of an asset field as the tree sends it to the client: the key of the field and the value as text.
 */
@JsonData
public class AssetFieldValue {

    private String fieldKey;
    private String value;

    /**
     * Creates the value.
     * @param fieldKey the key of the field
     * @param value the value as text
     */
    public AssetFieldValue( String fieldKey, String value ) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    /**
     * @return the key of the field
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the value as text
     */
    public String getValue() {
        return value;
    }
}
