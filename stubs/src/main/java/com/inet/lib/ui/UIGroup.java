// Stand-in for the platform's group of a settings user interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Group of a settings user interface.
 */
public class UIGroup {
}
