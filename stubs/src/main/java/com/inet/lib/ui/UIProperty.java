// Stand-in for the platform's property of a settings interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property of a settings interface: its type, key, label, further attributes and the conditions under which it is
 * visible and enabled.
 */
public class UIProperty {

    private final String              type;

    private final String              key;

    private final String              label;

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    private UICondition               visibleWhen;

    private UICondition               enabledWhen;

    /**
     * @param type the type, such as "select" or "checkbox"
     * @param key the key of the value
     * @param label the label
     */
    public UIProperty( String type, String key, String label ) {
        this.type = type;
        this.key = key;
        this.label = label;
    }

    /** @return the type */
    public String getType() {
        return type;
    }

    /** @return the key of the value */
    public String getKey() {
        return key;
    }

    /** @return the label */
    public String getLabel() {
        return label;
    }

    UIProperty attribute( String name, Object value ) {
        if( value != null ) {
            attributes.put( name, value );
        }
        return this;
    }

    /** @param condition the condition under which the property is visible */
    public void setVisibleWhen( UICondition condition ) {
        this.visibleWhen = condition;
    }

    /**
     * @param otherKey the key of another property
     * @param operator the operator
     * @param value the value
     * @return the builder of the condition, to add more
     */
    public UIConditionBuilder visibleWhen( String otherKey, UIConditionOperator operator, Object value ) {
        return new UIConditionBuilder( new UICondition( operator, otherKey, value ), this::setVisibleWhen );
    }

    /**
     * @param other another property
     * @param operator the operator
     * @param value the value
     * @return the builder of the condition, to add more
     */
    public UIConditionBuilder visibleWhen( UIProperty other, UIConditionOperator operator, Object value ) {
        return visibleWhen( other.getKey(), operator, value );
    }

    /**
     * @param otherKey the key of another property
     * @param operator the operator
     * @param value the value
     * @return the builder of the condition, to add more
     */
    public UIConditionBuilder enabledWhen( String otherKey, UIConditionOperator operator, Object value ) {
        return new UIConditionBuilder( new UICondition( operator, otherKey, value ), c -> enabledWhen = c );
    }
}
