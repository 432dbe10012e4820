package com.inet.helpdesk.components;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.plaf.UIResource;

/**
 * The tool bar in the tab row of a {@link ButtonTabbedPane}. As a UIResource it is added to the pane without
 * becoming a tab; it stands at the right end of the tab row, whatever place the layout of the tabs gives it.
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

    @Override
    @SuppressWarnings( "deprecation" )
    public void reshape( int x, int y, int width, int height ) {
        if( getParent() instanceof JTabbedPane ) {
            // the tab row is as high as this tool bar at least (ButtonTabbedPaneUI)
            JTabbedPane pane = (JTabbedPane)getParent();
            Insets insets = pane.getInsets();
            Dimension size = getPreferredSize();
            super.reshape( pane.getWidth() - insets.right - size.width, insets.top, size.width, size.height );
            return;
        }
        super.reshape( x, y, width, height );
    }
}
