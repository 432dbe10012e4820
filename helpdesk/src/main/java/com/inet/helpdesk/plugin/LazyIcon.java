/*
 * A Swing icon whose image is fetched on a shared pool of background threads. A URL starts loading
 * at once, and a classpath location starts loading on the first getImage call. Until the image
 * arrives, the icon reports a 1x1 size, draws nothing and records each component that tried to
 * paint it. When loading sets the image, the recorded components are invalidated and repainted on
 * the event dispatch thread, and an optional listener is notified. The component set is guarded by
 * the icon's monitor, which the loader thread and the painting thread share.
 */
package com.inet.helpdesk.plugin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This icon loads his image asynchronious and allow that other icon referenced to them.
 *
 */
public class LazyIcon extends ImageIcon
{/**
 * the location where to find the icon
 */
    private String location;

    /**
     * Holds the components that painted before an image existed. The set is created on first use,
     * guarded by this, and set to null once loading has run so later paints skip it.
     */
    private HashSet<Component> components;

    /**
     * Set when a size query returned the placeholder 1, so the next paint with a real image forces
     * a new layout instead of drawing at the stale size.
     */
    private boolean needRepaint;

    /**
     * Read on the loader thread after loadSynchron returns, so it is called only if it was set
     * before that moment.
     */
    private LazyLoadingListener waiting;

    /**
     * Shared by all instances: ten threads with an unbounded queue, so extra requests wait instead
     * of being rejected.
     */
    private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(10, 10, 5L, TimeUnit.SECONDS,
                                                                                 new LinkedBlockingQueue<Runnable>(),
                                                                                 new ThreadFactory()
                                                                                 {
                                                                                      public Thread newThread(
                                                                                              Runnable run)
                                                                                      {
                                                                                          Thread thread = new Thread(run,
                                                                                                                     "Image Loader");
                                                                                          // Daemon threads, so pending loads do not keep the
                                                                                          // JVM alive at exit.
                                                                                          thread.setDaemon(true);
                                                                                          thread.setPriority(
                                                                                                  Thread.NORM_PRIORITY);
                                                                                          return thread;
                                                                                      }
                                                                                 });

    static
    {
        try
        {
            // Called reflectively so idle core threads end after the five-second keep-alive; if
            // the call fails, the core is cut to five threads instead.
            Method allowCoreThreadTimeOut = THREAD_POOL.getClass().getMethod("allowCoreThreadTimeOut", boolean.class);
            allowCoreThreadTimeOut.invoke(THREAD_POOL, true);
        }
        catch (Exception e)
        {
            THREAD_POOL.setCorePoolSize(5);
        }
    }

    /**
     * Create the Icon.
     *
     * @param location
     */
    LazyIcon( String location )
    {
        // Only stores the path; the first getImage call, which every paint and size query makes,
        // starts the load.
        this.location = location;
    }

    /**
     * Create the Icon.
     *
     * @param url
     */
    public LazyIcon( URL url )
    {
        loadAsynchron( url );
    }

    /**
     * Load the image asynchron.
     *
     * @param url the url of the icon
     */
    private void loadAsynchron( final URL url )
    {
        THREAD_POOL.execute( new Runnable()
        {
            public void run()
            {
                loadSynchron( url );
                // Also reached when a missing customer logo left the image unset, so the listener
                // cannot assume an image exists.
                if( waiting != null )
                {
                    waiting.loadingFinished();
                }
            }
        } );
    }

    /**
     * Load the image synchron.
     *
     * @param url the url of the icon
     */
    @SuppressFBWarnings(
            value = "URLCONNECTION_SSRF_FD", justification = "Only connections to known locations are opened. Needs to be checked by caller.")
    private void loadSynchron( URL url )
    {

        Image img;
        try
        {
            URLConnection conn = url.openConnection();
            // Only the read timeout is set; the connect timeout keeps the URLConnection default.
            conn.setReadTimeout( 2000 ); // wait two seconds
            InputStream stream = conn.getInputStream();
            try
            {
                img = ImageIO.read( stream );
            }
            finally
            {
                stream.close();
            }
        }
        catch( IOException e )
        {
            // A failed customer-logo URL counts as optional: it prints a short note and returns
            // without an image, so the icon stays 1x1. Other failures are logged (with a stack
            // trace unless the StackTraceOFF system property is true) and fall back to
            // Toolkit.getImage.
            if( !url.toString().contains( "/images/design/customerlogo" ) )
            {
                System.out.println( "Requested Image: " + url + " message " + e.getMessage() );
                if( !Boolean.getBoolean( "StackTraceOFF" ) )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                System.out.println( "no customer logo found" );
                return;
            }
            img = Toolkit.getDefaultToolkit().getImage( url );
        }
        setImage( img );
        // Under the monitor, a concurrent paint either sees the image and repaints itself or has
        // already added its component before this loop runs.
        synchronized( this )
        {
            if( components != null )
            {
                for( final Component comp : components )
                {
                    // Posted to the event dispatch thread because this runs on a loader thread.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            comp.invalidate();
                            comp.repaint();
                        }
                    } );
                }
            }
            components = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintIcon( Component c, Graphics g, int x, int y )
    {
        // Calling getImage here also triggers the lazy classpath load.
        boolean paintLater = getImage() == null;
        if( !paintLater )
        {
            // Layout used the 1x1 placeholder, so this pass only forces a relayout; the real
            // drawing comes with the repaint.
            if( needRepaint )
            {
                needRepaint = false;
                c = findRepaintComponent( c );
                c.invalidate();
                c.repaint();
            }
            else
            {
                super.paintIcon( c, g, x, y );
            }
        }
        else
        {
            if( c != null )
            {
                synchronized( this )
                {
                    // Checked again under the lock because the loader may have set the image since
                    // the first check and already walked the set.
                    if( getImage() != null )
                    {
                        c = findRepaintComponent( c );
                        c.invalidate();
                        c.repaint();
                        return;
                    }
                    if( components == null )
                    {
                        components = new HashSet<Component>();
                    }
                    components.add( findRepaintComponent( c ) );
                }
            }
        }
    }

    /**
     * Find the component how to repaint have to invalid.
     *
     * @param c the painted component
     * @return the component to invalidate and repaint
     */
    private Component findRepaintComponent( Component c )
    {
        // Cell renderers are only stamps, so repainting them does not refresh the table. For
        // example, a DefaultTableCellRenderer inside a CellRendererPane inside a JTable resolves
        // to the JTable. A parentless renderer is returned as is.
        while( c instanceof DefaultTableCellRenderer || c instanceof CellRendererPane )
        {
            Component parent = c.getParent();
            if( parent == null )
            {
                return c;
            }
            c = parent;
        }

        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconWidth()
    {
        if( getImage() != null )
        {
            return super.getIconWidth();
        }
        // A placeholder size, with a flag so the layout is redone once the image exists.
        needRepaint = true;
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconHeight()
    {
        if( getImage() != null )
        {
            return super.getIconHeight();
        }
        needRepaint = true;
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage()
    {
        if( location != null )
        {
            // Both "icons/a.png" and "/icons/a.png" resolve to "/icons/a.png" at the classpath
            // root.
            URL url = getClass().getResource( location.startsWith( "/" ) ? location : ('/' + location) );
            if( url != null )
            {
                loadAsynchron( url );
            }
            // Cleared even when the resource is missing, so the lookup runs once, and a missing
            // resource leaves the image null.
            location = null;
        }
        // Null until a loader thread calls setImage.
        return super.getImage();
    }

    /**
     * Sets the listener to receive callback events
     *
     * @param waiting listener to receive callback events
     */
    public void setWaiting( LazyLoadingListener waiting )
    {
        this.waiting = waiting;
    }
}
