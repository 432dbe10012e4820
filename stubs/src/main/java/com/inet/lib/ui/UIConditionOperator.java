// Stand-in for the platform's operators of settings conditions, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Operators of the conditions of a settings interface.
 */
public enum UIConditionOperator {
    /** The value equals. */
    EQ,
    /** The value is greater. */
    GT,
    /** All sub conditions hold. */
    AND,
    /** One of the sub conditions holds. */
    OR,
    /** The sub condition does not hold. */
    NOT
}
