// Stand-in for the platform's property of a settings user interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Property of a settings user interface.
 */
public class UIProperty {
}
