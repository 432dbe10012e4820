// Stand-in for the platform's form field of the users and groups manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.field.ConfigurableField;

/**
 * A field in a panel of the users and groups manager; plugins register it.
 */
public abstract class FieldDefinition implements ConfigurableField {

    private final String groupKey;

    private final String fieldKey;

    private final String fieldType;

    private final int priority;

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param fieldType the type of the input
     * @param priority the order in the panel
     */
    protected FieldDefinition( String groupKey, String fieldKey, String fieldType, int priority ) {
        this.groupKey = groupKey;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    /**
     * @return the key of the panel
     */
    public String getGroupKey() {
        return groupKey;
    }

    /**
     * @return the key of the field
     */
    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the type of the input
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * @return the order in the panel
     */
    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * @return whether it shows a value of users or of groups
     */
    public abstract com.inet.usersandgroups.api.ui.Type getGroupingType();

    /**
     * @return the display type by which its values are rendered, by default the type of the input
     */
    public String getDisplayType() {
        return fieldType;
    }

    /**
     * @return the label
     */
    @Override
    public String getLabel() {
        return fieldKey;
    }

    /**
     * @return the description, or null
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * @return whether it can be edited for many entries at once
     */
    public boolean isBatchEditable() {
        return false;
    }

    /**
     * @param displayValue a shown value
     * @return the value it stands for
     */
    public Object valueFromDisplayValue( String displayValue ) {
        return displayValue;
    }

    @Override
    public String toString() {
        return groupKey + "/" + fieldKey;
    }
}
