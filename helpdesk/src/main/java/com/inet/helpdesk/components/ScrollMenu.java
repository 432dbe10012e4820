package com.inet.helpdesk.components;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JMenu;

/**
 * A menu for long lists, e.g. of auto texts: its pop-up is never higher than the screen and wraps its items into
 * more columns when they do not fit.
 */
public class ScrollMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the text of the menu
     */
    public ScrollMenu( String text ) {
        super( text );
    }

    @Override
    public void setPopupMenuVisible( boolean visible ) {
        if( visible && getItemCount() > 0 && !GraphicsEnvironment.isHeadless() ) {
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            int itemHeight = Math.max( 1, getPopupMenu().getComponent( 0 ).getPreferredSize().height );
            int rows = Math.max( 1, (screen.height - 2 * itemHeight) / itemHeight );
            int columns = (getItemCount() + rows - 1) / rows;
            getPopupMenu().setLayout( new java.awt.GridLayout( Math.min( rows, getItemCount() ), Math.max( 1, columns ) ) );
        }
        super.setPopupMenuVisible( visible );
    }
}
