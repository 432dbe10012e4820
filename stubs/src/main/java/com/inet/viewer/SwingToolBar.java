// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * The tool bar of a report viewer.
 */
public class SwingToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    /**
     * @param index the index of a button of the tool bar
     * @param visible true if it shows
     */
    public void setButtonsVisible( int index, boolean visible ) {
        Component[] comps = getComponents();
        if( index >= 0 && index < comps.length ) {
            comps[index].setVisible( visible );
        }
    }
}
