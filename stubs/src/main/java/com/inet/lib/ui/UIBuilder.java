// Stand-in for the platform's builder of a settings user interface description, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

/**
 * Builder of a settings user interface description.
 */
public class UIBuilder {
}
