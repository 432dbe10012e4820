// Stand-in for the platform's condition of a settings user interface element, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Condition of a settings user interface element.
 */
public class UICondition {
}
