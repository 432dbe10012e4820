// Stand-in for the platform's condition of a settings element, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A condition of a settings interface: an operator with a property key and a value (EQ, GT) or with sub conditions
 * (AND, OR, NOT).
 */
public class UICondition {

    private final UIConditionOperator operator;

    private final List<Object>        arguments;

    /**
     * @param operator the operator
     * @param arguments the property key and the value, or the sub conditions
     */
    public UICondition( UIConditionOperator operator, Object... arguments ) {
        this.operator = operator;
        this.arguments = Collections.unmodifiableList( Arrays.asList( arguments ) );
    }
}
