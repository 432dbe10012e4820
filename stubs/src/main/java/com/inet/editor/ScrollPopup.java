// Stand-in for the platform's scrolling popup menu, written from the program's calls; not the maker's code.
package com.inet.editor;

import java.awt.Color;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * A popup menu: a plain Swing one.
 */
public class ScrollPopup extends JPopupMenu {

    private static final long serialVersionUID = 1L;

    /**
     * @param color the background of the menu
     */
    public void setMenuPanelBackground( Color color ) {
        setBackground( color );
    }

    /**
     * Adds a separator, unless the menu is empty or already ends with one.
     */
    public void addSeparatorIfProper() {
        int count = getComponentCount();
        if( count > 0 && !( getComponent( count - 1 ) instanceof JSeparator ) ) {
            addSeparator();
        }
    }
}
