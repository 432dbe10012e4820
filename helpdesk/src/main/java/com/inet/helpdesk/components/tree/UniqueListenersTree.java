/*
 * Registers each tree selection listener at most once, matched by identity, so a listener is not
 * notified twice for one change; adding and removing both lock listenerList, so the duplicate
 * check and the add run as one step against removals made through this class.
 */
package com.inet.helpdesk.components.tree;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;

/**
 * A JTree with only unique tree selection listeners, which can't be included twice or more.
 */

public class UniqueListenersTree extends JTree {

    /**
     * Creates a new instance
     * @param root
     */
    public UniqueListenersTree( TreeNode root ) {
        // Passing false makes the model call a node a leaf when it has no children, not by its
        // allows-children flag.
        super( root, false ); 
    }

    /**
     * {@inheritDoc}
     */
    public void addTreeSelectionListener( TreeSelectionListener tsl) {
        synchronized( listenerList ) {
            if ( listenerList.getListenerCount(TreeSelectionListener.class) > 0 ) {
                TreeSelectionListener[] listeners = listenerList.getListeners(TreeSelectionListener.class);
                for(TreeSelectionListener listener : listeners) {
                    // Identity, not equals: a distinct but equal listener is still added.
                    if ( listener == tsl ) {
                        return;
                    }
                }
            }
            super.addTreeSelectionListener( tsl );
        }
    }
    /**
     * {@inheritDoc}
     */
    public void removeTreeSelectionListener( TreeSelectionListener tsl) {
        synchronized( listenerList ) {
            super.removeTreeSelectionListener( tsl );
        }
    }
}
