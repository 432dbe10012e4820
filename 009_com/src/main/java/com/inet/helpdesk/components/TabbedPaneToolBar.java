package com.inet.helpdesk.components;

import javax.swing.JToolBar;
import javax.swing.plaf.UIResource;

/**
 * The tool bar in the tab row of a {@link ButtonTabbedPane}. As a UIResource it is added to the pane without
 * becoming a tab.
 */
public class TabbedPaneToolBar extends JToolBar implements UIResource {

    private static final long serialVersionUID = 1L;

    /**
     * A tool bar that can't be dragged out, without border and background.
     */
    public TabbedPaneToolBar() {
        setFloatable( false );
        setRollover( true );
        setBorderPainted( false );
        setOpaque( false );
    }
}
