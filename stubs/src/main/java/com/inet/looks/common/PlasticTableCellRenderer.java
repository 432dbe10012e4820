// Stand-in for the platform's look-and-feel table cell renderer, written from the program's calls; not the maker's code.
package com.inet.looks.common;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table cell renderer of the look and feel: a plain Swing one.
 */
public class PlasticTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
}
