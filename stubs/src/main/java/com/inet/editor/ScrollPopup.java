// Stand-in for the platform's scrolling popup menu, written from the program's calls; not the maker's code.
package com.inet.editor;

import java.awt.Color;

import javax.swing.JPopupMenu;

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
}
