// Stand-in for the platform's look-and-feel tabbed pane UI, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * The tabbed pane UI of the look and feel: the Metal one.
 */
public class PlasticTabbedPaneUI extends MetalTabbedPaneUI {

    /**
     * @param c the tabbed pane
     * @return a new UI
     */
    public static ComponentUI createUI( JComponent c ) {
        return new PlasticTabbedPaneUI();
    }

    /**
     * Fills the area of the content border; the Metal UI paints it itself, so nothing is done here.
     * @param g the graphics
     * @param tabPlacement the placement of the tabs
     * @param selectedIndex the selected tab
     */
    protected void fillContentBorder( Graphics g, int tabPlacement, int selectedIndex ) {
    }

    /**
     * Resets the colour of the border around the logo of the tab area; the Metal UI has no logo area, so
     * nothing is to reset.
     * @param color the colour
     */
    protected void resetLogoBorderColor( Color color ) {
    }
}
