// Stand-in for the platform's look-and-feel tree cell renderer, written from the program's calls; not the maker's code.
package com.inet.looks.common;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The tree cell renderer of the look and feel: a plain Swing one.
 */
public class PlasticTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;
}
