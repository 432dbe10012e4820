package com.inet.helpdesk.core.components.popup;

import com.inet.helpdesk.core.provider.HelpdeskProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * Utility funtion for popup components.
 */
public class PopupUtils {

    private static final int ICON_WIDTH = 16;

    private static final int ICON_HEIGHT = 16;

    /**
     * Max rows expand count on init.
     */
    private static int maxExpandRowCount = 30;

    /**
     * Check if the text is empty or null.
     * @param text the text to check
     * @return true if the text is null or has no characters
     */
    public static boolean isEmpty( String text )
    {
        return text == null || text.length() == 0;
    }

    /**
     * Create the PopupComp content panel.
     */
    public static JPanel createContentPanel()
    {
        JPanel content = new JPanel( new BorderLayout() )
        {
            // after the first component only components outside the center are accepted
            private boolean firstTime = true;

            @Override
            public void setLayout( LayoutManager mgr )
            {
                // Any layout manager other than BorderLayout is ignored without error, so the
                // BorderLayout constraints used by add below stay valid.
                if( mgr instanceof BorderLayout )
                {
                    super.setLayout( mgr );
                }
            }

            @Override
            public void add( Component comp, Object constraints )
            {
                // The first component is accepted with any constraints, even null. After that,
                // null constraints are rejected, and so is "center" in any letter case. Rejected
                // components are dropped silently.
                if( firstTime || (constraints != null && !BorderLayout.CENTER.equalsIgnoreCase(
                        constraints.toString() )) )
                {
                    super.add( comp, constraints );
                    firstTime = false;
                }
            }
        };
        return content;
    }

    /**
     * Set focus to the component
     * @param c The component
     */
    public static void requestFocus( Component c )
    {
        // Both calls are made; requestFocus may also activate the window when focusing within the
        // window alone is not possible.
        c.requestFocusInWindow();
        c.requestFocus();
    }

    /**
     * Expand the rows in tree
     * @param popupComp The Popup menu
     */
    public static void expandTreeRows( PopupComp popupComp )
    {
        // type 1 is the tree type
        if( popupComp.isOfType( 1 ) )
        {
            // Relies on type 1 always having a JTree as data component; any other component here
            // throws ClassCastException.
            JTree tree = (JTree)popupComp.getDataComponent();
            // getRowCount is read again on every pass, so rows that appear when a node is expanded
            // are expanded too. Expansion stops after maxExpandRowCount rows (30). For example,
            // with 40 visible rows only rows 0 to 29 are expanded.
            for (int i=0; i<tree.getRowCount() && i<maxExpandRowCount; i++) {
                tree.expandRow(i);
            }
        }
    }
    
    /**
     * Create an icon
     * @param name the name of icon
     * @return Icon the icon
     */
    static Icon createIcon(String name ){
        Icon icon = null;
        try {
            icon = HelpdeskProvider.getInstance().getConfigurationProvider().getImage( name );
        }catch( Exception ex ) {
            // Any lookup failure is only logged. The caller then gets the blank placeholder icon,
            // so this method never returns null.
            Logger.getLogger( PopupComp.class.getName() ).log( Level.WARNING,
                    "'" + name + "' " + ex.getMessage() );
        }
        // The empty 16x16 icon keeps the same space as a real icon, so the layout does not shift
        // when an image is missing.
        return icon != null ? icon : new Icon()
        {
            @Override
            public void paintIcon( Component c, Graphics g, int x, int y )
            {
                // do not paint anything
            }

            @Override
            public int getIconWidth()
            {
                return ICON_WIDTH;
            }

            @Override
            public int getIconHeight()
            {
                return ICON_HEIGHT;
            }
        };
    }
}
