// Stand-in for the platform's source of search suggestions for the settings user interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Source of search suggestions for the settings user interface.
 */
public interface UISearchSuggestions {
}
