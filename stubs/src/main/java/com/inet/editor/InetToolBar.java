// Stand-in for the platform's wrapping tool bar, written from the program's calls; not the maker's code.
package com.inet.editor;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A panel that holds a tool bar.
 */
public class InetToolBar extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JToolBar toolbar;

    /**
     * @param toolbar the tool bar to hold
     */
    public InetToolBar( JToolBar toolbar ) {
        super( new BorderLayout() );
        this.toolbar = toolbar;
        add( toolbar, BorderLayout.CENTER );
    }

    /**
     * Lays out the tool bar again after its components changed.
     */
    public void relayoutComponents() {
        toolbar.revalidate();
        revalidate();
        repaint();
    }
}
