// Stand-in for the platform's SwingToolBar, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * SwingToolBar.
 */
public class SwingToolBar {
}
