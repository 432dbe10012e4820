// Stand-in for the platform's look-and-feel tree UI, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.TreePath;

/**
 * The tree UI of the look and feel: the Metal one.
 */
public class PlasticTreeUI extends MetalTreeUI {

    /**
     * @param c the tree
     * @return a new UI
     */
    public static ComponentUI createUI( JComponent c ) {
        return new PlasticTreeUI();
    }

    /**
     * @param path a path of the tree
     * @param insets the insets of the tree
     * @return the bounds of the path's node in the tree, or null
     */
    public Rectangle getPathBounds( TreePath path, Insets insets ) {
        if( tree == null || treeState == null ) {
            return null;
        }
        Rectangle r = treeState.getBounds( path, null );
        if( r != null && insets != null ) {
            r.x += insets.left;
            r.y += insets.top;
        }
        return r;
    }
}
