package com.inet.helpdesk.core.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Set the location and the size of components
 */
public class SizesAndPositionFunctions {

    /**
     * Smallest size any dialog may be shrunk to. calcDialogSize and calcDialogSizeSmaller set it
     * as the minimum size instead of the computed size.
     */
    private static final Dimension DIALOG_MINIMUM_SIZE = new Dimension( 162, 100 );

    /**
     * Filled on the first getScreenSize call and never recomputed, so a later resolution change is
     * not seen.
     */
    private static Dimension SCREEN_SIZEE = null;

    /**
     * Moves childPoint so the child fits inside the parent's screen minus insets, keeping offset
     * pixels from each edge. The passed Point is changed and returned.
     */
    private static Point calcChildLocation( Dimension childsize, Point childPoint, Component parent, int offset )
    {
        // A component that is not displayable has no configuration, so the default screen is used
        // instead.
        GraphicsConfiguration graphicsConfiguration = parent.getGraphicsConfiguration();
        if( graphicsConfiguration == null )
            graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration();

        Rectangle graphicsBounds = graphicsConfiguration.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( graphicsConfiguration );
        // The left and top edges are checked first, so for a child larger than the area the right
        // and bottom clamps win. Example: screen x=0, width=1920, no insets, offset 10, child
        // width 300 at x=1700 gives 2000 > 1910, so x becomes 1610.
        if( childPoint.x < graphicsBounds.x + screenInsets.left + offset )
            childPoint.x = graphicsBounds.x + screenInsets.left + offset;

        if( childPoint.x + childsize.width > graphicsBounds.x + graphicsBounds.width - screenInsets.right - offset )
            childPoint.x = graphicsBounds.x + graphicsBounds.width - childsize.width - screenInsets.right - offset;

        if( childPoint.y < graphicsBounds.y + screenInsets.top + offset )
            childPoint.y = graphicsBounds.y + screenInsets.top + offset;

        if( childPoint.y + childsize.height > graphicsBounds.y + graphicsBounds.height - screenInsets.bottom - offset )
            childPoint.y =
                graphicsBounds.y + graphicsBounds.height - childsize.height - screenInsets.bottom - offset;

        return childPoint;
    }

    /**
     * Position the given window relative in the center of the parent component
     * 
     * @param parent the related component
     * @param child the component to move
     */
    public static void setRelativeLocation( Component parent, Component child )
    {
        Point parentlocation = null;
        Dimension parentsize = null;
        // parent not showing: fall back to its window or the screen center
        if( !parent.isShowing() )
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor( parent );
            if( windowAncestor == null )
                windowAncestor = SwingUtilities.windowForComponent( parent );

            if( windowAncestor == null )
            {
                // Without a window, the screen center acts as the parent location. The parent's
                // own size is still added, so a zero size centers the child exactly on the screen
                // center.
                parentlocation = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            }
            else
            {
                parent = windowAncestor;
                parentlocation = windowAncestor.getLocationOnScreen();
            }
            parentsize = parent.getSize();
        }
        else
        {
            // get the parent component position
            parentlocation = parent.getLocationOnScreen();
            parentsize = parent.getSize();

            // Centers on the visible part only, so a component inside a scroll pane centers on
            // what is shown. visibleRect is in component coordinates, which is why it is added to
            // the screen location.
            if( parent instanceof JComponent )
            {
                JComponent jcomp = (JComponent)parent;
                Rectangle visibleRect = jcomp.getVisibleRect();
                parentlocation.x += visibleRect.x;
                parentlocation.y += visibleRect.y;
                parentsize.width = visibleRect.width;
                parentsize.height = visibleRect.height;
            }
        }
        Dimension childsize = child.getSize();

        // center point of parent
        Point centerPoint = new Point( parentlocation.x + parentsize.width / 2, parentlocation.y
            + parentsize.height / 2 );

        // the left top point of the child
        Point childPoint =
            calcChildLocation( childsize,
                               new Point( centerPoint.x - childsize.width / 2, centerPoint.y - childsize.height / 2 ),
                               parent, 0 );

        // childPoint is in screen coordinates.
        child.setLocation( childPoint );
    }

    /**
     * Set the position of a child component in relation to the parent component
     * 
     * @param parent for orientation
     * @param child the component to move
     */
    public static void setRelativeComponentLocation( Component parent, Component child )
    {
        Point parentlocation = null;
        if( !parent.isShowing() )
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor( parent );
            if( windowAncestor == null )
                windowAncestor = SwingUtilities.windowForComponent( parent );

            if( windowAncestor == null )
            {
                parentlocation = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            }
            else
            {
                parent = windowAncestor;
                parentlocation = windowAncestor.getLocationOnScreen();
            }
        }
        else
            parentlocation = parent.getLocationOnScreen();
        Dimension parentsize = parent.getSize();
        Dimension childsize = child.getSize();

        // Aligns the child's right edge with the parent's right edge and its top with the parent's
        // bottom. The child ends up below the parent, right-aligned.
        Point childPoint =
            calcChildLocation( childsize,
                               new Point( parentlocation.x + parentsize.width - childsize.width, parentlocation.y
                                   + parentsize.height ), parent, 0 );

        child.setLocation( childPoint );
    }

    /**
     * Get the position of a child component in relation to the parent component
     * 
     * @param parent for orientation
     * @param child the component to move
     * @return the start position of the new component
     */
    public static Point getRelativeComponentLocation( Component parent, Component child )
    {
        Point parentlocation = null;
        if( !parent.isShowing() )
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor( parent );
            if( windowAncestor == null )
                windowAncestor = SwingUtilities.windowForComponent( parent );

            if( windowAncestor == null )
            {
                parentlocation = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            }
            else
            {
                parent = windowAncestor;
                parentlocation = windowAncestor.getLocationOnScreen();
            }
        }
        else
            parentlocation = parent.getLocationOnScreen();
        Dimension parentsize = parent.getSize();
        Dimension childsize = child.getSize();
        // A width under 10 is taken as not yet laid out, and the preferred size is used instead.
        if( childsize.width < 10 )
            childsize = child.getPreferredSize();

        // Left-aligned directly below the parent, kept 10 pixels away from the screen edges.
        return calcChildLocation( childsize,
                                  new Point( parentlocation.x, parentlocation.y + parentsize.height ), parent, 10 );
    }

    /**
     * Set size of the dialog to a reasonable size, depending on the size of the screen. The size is the average of
     * the screen size and the packed size, where the packed size is raised to at least half of the screen.
     * 
     * @param jdlg to set the size
     */
    public static void calcDialogSize( Window jdlg )
    {
        jdlg.pack();
        Dimension dim = jdlg.getSize();
        Dimension dimSreen = getScreenSizeWithoutInsets( jdlg );
        // Example: screen 1920x1040 without insets, packed 400x300. The height rises to 520 and
        // the width to 960. The final size is (1920+960)/2=1440 by (1040+520)/2=780. The height
        // cap of screen-50 keeps the result at least 25 pixels below the screen height.
        if( dim.height < dimSreen.height / 2 )
            dim.height = dimSreen.height / 2;
        else if( dim.height > dimSreen.height - 50 )
            dim.height = dimSreen.height - 50;
        if( dim.width < dimSreen.width / 2 )
            dim.width = dimSreen.width / 2;
        else if( dim.width > dimSreen.width )
            dim.width = dimSreen.width * 9 / 10;
        jdlg.setMinimumSize( DIALOG_MINIMUM_SIZE );
        // Averaging with the screen size makes the dialog always larger than the clamped packed
        // size.
        jdlg.setSize( new Dimension( ( dimSreen.width + dim.width ) / 2, ( dimSreen.height + dim.height ) / 2 ) );

    }

    /**
     * Set size of the dialog to a reasonable size, depending on the size of the screen. The minimal size is 2/3 of
     * width and height of the screen.
     * 
     * @param jdlg to set the size
     */
    public static void calcDialogSizeSmaller( Window jdlg )
    {
        jdlg.pack();
        Dimension dim = jdlg.getSize();
        Dimension dimSreen = getScreenSizeWithoutInsets( jdlg );
        // There is no upper clamp here, so a packed size above the screen gives a result above the
        // screen.
        if( dim.height < dimSreen.height / 2 )
            dim.height = dimSreen.height / 2;
        if( dim.width < dimSreen.width / 2 )
            dim.width = dimSreen.width / 2;
        jdlg.setMinimumSize( DIALOG_MINIMUM_SIZE );
        // Weighted 1:2 toward the packed size. Because that size is at least half the screen, the
        // result is at least 2/3 of it. Example: screen 1920x1040 with packed 400x300 gives
        // 1280x693.
        jdlg.setSize( new Dimension(
                                     ( dimSreen.width + dim.width + dim.width ) / 3,
                                     ( dimSreen.height + dim.height + dim.height ) / 3 ) );

    }

    /**
     * Get the size of the screen without insets
     * 
     * @param wnd the window whose screen insets are used
     * @return the dimension of the screen without insets
     */
    public static Dimension getScreenSizeWithoutInsets( Window wnd )
    {
        // getScreenSize returns a new Dimension, so subtracting here leaves the cache unchanged.
        // The size comes from the default screen, while the insets come from the window's screen.
        Dimension dimSreen = getScreenSize();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( wnd.getGraphicsConfiguration() );
        dimSreen.width = dimSreen.width - screenInsets.left - screenInsets.right;
        dimSreen.height = dimSreen.height - screenInsets.top - screenInsets.bottom;
        return dimSreen;
    }

    /**
     * Return the height and the width of the screen
     * 
     * @return the dimension of the screen
     */
    public static Dimension getScreenSize()
    {
        if( SCREEN_SIZEE == null )
        {
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            if( localGraphicsEnvironment != null )
            {
                GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
                if( defaultScreenDevice != null )
                {
                    DisplayMode displayMode = defaultScreenDevice.getDisplayMode();
                    if( displayMode != null )
                        SCREEN_SIZEE = new Dimension( defaultScreenDevice.getDisplayMode().getWidth(),
                                                      defaultScreenDevice.getDisplayMode().getHeight() );
                }
            }
            if( SCREEN_SIZEE == null )
                SCREEN_SIZEE = Toolkit.getDefaultToolkit().getScreenSize();
            // Sizes spanning several monitors are narrowed to one screen. Example: 2048x768 gives
            // 1024 wide, and 3840x1080 gives 1920 wide. A single 16:9 screen has a ratio of about
            // 1.78 and stays unchanged.
            if( SCREEN_SIZEE.width * 3 == SCREEN_SIZEE.height * 8 )
            {
                // exactly two 4:3 screens
                SCREEN_SIZEE.width = SCREEN_SIZEE.height / 3 * 4;
            }
            else if( SCREEN_SIZEE.width * 9 == SCREEN_SIZEE.height * 32 )
            {
                // exactly two 16:9 screens
                SCREEN_SIZEE.width = SCREEN_SIZEE.height / 9 * 16;
            }
            else if( SCREEN_SIZEE.width > SCREEN_SIZEE.height * 1.8 )
            {
                // a very wide size is treated as several screens; assume a single 4:3 screen
                SCREEN_SIZEE.width = SCREEN_SIZEE.height / 3 * 4;
            }
        }
        // A copy is returned so callers can change it without touching the cache.
        return new Dimension( SCREEN_SIZEE.width, SCREEN_SIZEE.height );
    }

    /**
     * Get the free space of the screen exclude task bars and other reserved space
     * 
     * @param c the component
     * @return the rectangle of free space
     */
    public static Rectangle getAvailableBounds( Component c )
    {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        // The bounds are in virtual-screen coordinates, so on a secondary monitor x and y are not
        // zero.
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets( c.getGraphicsConfiguration() );

        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= ( insets.left + insets.right );
        bounds.height -= ( insets.top + insets.bottom );

        return bounds;
    }

    /**
     * Output all possible configurations of the screen
     */
    public static void debug()
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        for( int j = 0; j < gs.length; j++ )
        {
            System.out.println( "GraphicsDevice " + j );
            GraphicsDevice gd = gs[j];

            GraphicsConfiguration[] gc = gd.getConfigurations();

            for( int i = 0; i < gc.length; i++ )
            {
                System.out.println( "GraphicsConfiguration " + j + "." + i + " " + gc[i] );
                System.out.println( gc[i].getBounds() );
            }
        }
    }

    /**
     * Calculate a reasonable size for the dialog, depending on the size of the screen. The minimum size can not be
     * smaller than 50%, if possible. The maximum size can not be greater than 80%, if possible.
     * 
     * @param jdlg to set the size
     */
    public static void calcPreferredDialogSize( Window jdlg )
    {
        calcPreferredDialogSize( jdlg, false );
    }

    /**
     * Calculate a reasonable size for the dialog, depending on the size of the screen. The minimum size can not be
     * smaller than 50%, if possible. The maximum size can not be greater than 80%, if possible.<br>
     * If setSize is true then the initial value of this dialog is also set to a value, which lies between the minimum
     * and maximum of this dialog.
     * 
     * @param jdlg to set the size
     * @param setSize whether the current size is set too
     */
    public static void calcPreferredDialogSize( Window jdlg, boolean setSize )
    {
        jdlg.pack();
        Dimension dim = jdlg.getSize();
        Dimension dimSreen = getScreenSizeWithoutInsets( jdlg );
        // The packed size, capped at 80% of the screen, becomes the minimum size.
        if( dim.height > dimSreen.height * 4 / 5 )
            dim.height = dimSreen.height * 4 / 5;
        if( dim.width > dimSreen.width * 4 / 5 )
            dim.width = dimSreen.width * 4 / 5;
        jdlg.setMinimumSize( dim );

        // The preferred size is then raised to at least 50% of the screen.
        if( dim.height < dimSreen.height / 2 )
            dim.height = dimSreen.height / 2;
        if( dim.width < dimSreen.width / 2 )
            dim.width = dimSreen.width / 2;
        jdlg.setPreferredSize( dim );
        if( setSize )
        {
            // Width and height use the same divisor. Example: screen 1920x1040 with packed
            // 400x300 gives a preferred size of 960x520 and a size of (1920+1920)/3=1280 by
            // (1040+1040)/3=693.
            int width = ( dimSreen.width + dim.width * 2 ) / 3;
            int height = ( dimSreen.height + dim.height * 2 ) / 3;
            jdlg.setSize( new Dimension( width, height ) );
        }
    }

    /**
     * Bring the given frame to the front, restore it if it is iconified and request the focus
     * 
     * @param frm The frame to show
     */
    public static void showWindow( Frame frm )
    {
        // An iconified frame is only restored, not also brought to the front.
        if( frm.getState() == Frame.ICONIFIED )
            frm.setState( Frame.NORMAL );
        else
            frm.toFront();
        // Both focus requests are made when the frame lacks focus.
        if( !frm.hasFocus() )
        {
            frm.requestFocusInWindow();
            frm.requestFocus();
        }
    }

    /**
     * Get the frame of the given component
     * 
     * @param container
     * @return The frame of the given component or null if there is no frame
     */
    public static Frame getFrame( Component container )
    {
        // A null argument returns null.
        while( container != null && !( container instanceof Frame ) )
        {
            container = container.getParent();
        }
        return (Frame)container;
    }

    /**
     * Get the window of the given component
     * 
     * @param container
     * @return The Window of the given component or null if there is no window
     */
    public static Window getWindow( Component container )
    {
        // Unlike getFrame, the argument must not be null.
        while( !( container instanceof Window ) )
        {
            if( container.getParent() == null )
                return null;
            container = container.getParent();
        }
        return (Window)container;
    }

    /**
     * Get the dialog containing the given component; the search stops at a frame
     * 
     * @param container
     * @return The dialog of the given component or null if there is no dialog
     */
    public static JDialog getDialog( Component container )
    {
        while( container != null )
        {
            if( container instanceof JDialog )
                return (JDialog)container;
            // A dialog above the first frame is never returned.
            if( container instanceof java.awt.Frame )
                return null;
            container = container.getParent();
        }
        return null;
    }

}
