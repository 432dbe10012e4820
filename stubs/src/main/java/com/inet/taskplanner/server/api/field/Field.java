// Stand-in for the platform's task planner input field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An input field that a task planner part shows for one of its properties.
 */
public class Field {

    private String type;
    private final String key;
    private final String label;
    private String value;
    private String placeholder;
    private List<FieldCondition> conditions = new ArrayList<>();

    /**
     * @param type the type of the field, as the client knows it
     * @param key the key of the property
     * @param label the label
     */
    public Field( String type, String key, @Nullable String label ) {
        this.type = type;
        this.key = key;
        this.label = label;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type
     */
    protected void setFieldType( String type ) {
        this.type = type;
    }

    /**
     * @return the key of the property
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the default value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the default value
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @param placeholder the text shown in an empty field
     */
    public void setPlaceholder( String placeholder ) {
        this.placeholder = placeholder;
    }

    /**
     * @return the conditions for showing this field
     */
    public List<FieldCondition> getConditions() {
        return conditions;
    }

    /**
     * @param conditions the conditions for showing this field
     */
    public void setConditions( List<FieldCondition> conditions ) {
        this.conditions = conditions == null ? new ArrayList<>() : conditions;
    }

    /**
     * Replaces the placeholders {key} of the series in the given value.
     * @param value the value
     * @param seriesProperties the values of the series
     * @return the value with the placeholders replaced
     */
    public String patchSeriesPlaceholderInValue( String value, Map<String, String> seriesProperties ) {
        if( value == null || seriesProperties == null ) {
            return value;
        }
        for( Map.Entry<String, String> entry : seriesProperties.entrySet() ) {
            String replacement = entry.getValue() == null ? "" : entry.getValue();
            value = value.replace( "{" + entry.getKey() + "}", replacement );
        }
        return value;
    }
}
