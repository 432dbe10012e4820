// Stand-in for the platform's builder of settings user interface conditions, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Builder of settings user interface conditions.
 */
public class UIConditionBuilder {
}
