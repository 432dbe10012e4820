// Stand-in for the platform's operators of settings user interface conditions, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Operators of settings user interface conditions.
 */
public enum UIConditionOperator {
}
