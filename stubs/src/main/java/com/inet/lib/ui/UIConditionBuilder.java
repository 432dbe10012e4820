// Stand-in for the platform's builder of settings conditions, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.function.Consumer;

/**
 * Builds the condition of a property step by step; each step hands the new condition to the property.
 */
public class UIConditionBuilder {

    private UICondition               condition;

    private final Consumer<UICondition> target;

    UIConditionBuilder( UICondition condition, Consumer<UICondition> target ) {
        this.condition = condition;
        this.target = target;
        target.accept( condition );
    }

    private UIConditionBuilder combine( UIConditionOperator operator, UICondition other ) {
        condition = new UICondition( operator, condition, other );
        target.accept( condition );
        return this;
    }

    /**
     * @param key the key of a property
     * @param operator the operator
     * @param value the value
     * @return this
     */
    public UIConditionBuilder or( String key, UIConditionOperator operator, Object value ) {
        return combine( UIConditionOperator.OR, new UICondition( operator, key, value ) );
    }

    /**
     * @param property a property
     * @param operator the operator
     * @param value the value
     * @return this
     */
    public UIConditionBuilder or( UIProperty property, UIConditionOperator operator, Object value ) {
        return or( property.getKey(), operator, value );
    }

    /**
     * @param key the key of a property
     * @param operator the operator
     * @param value the value
     * @return this
     */
    public UIConditionBuilder and( String key, UIConditionOperator operator, Object value ) {
        return combine( UIConditionOperator.AND, new UICondition( operator, key, value ) );
    }

    /**
     * Negates the condition so far.
     * @return this
     */
    public UIConditionBuilder not() {
        condition = new UICondition( UIConditionOperator.NOT, condition );
        target.accept( condition );
        return this;
    }

    /**
     * @return the condition
     */
    public UICondition build() {
        return condition;
    }
}
