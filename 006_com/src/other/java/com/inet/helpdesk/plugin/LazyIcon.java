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

import javax.imageio.ImageIO;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The Class LazyIcon is a lazy implementation of the ImageIcon class. The
 * image is load asynchron and the {@link Component} will be update by invoking of {@link Component#invalidate()} and {@link Component#repaint()}. 
 *
 */
public class LazyIcon extends ImageIcon
{
	/**
	 * The resource path of the image.
	 */
	private String location;

	/**
	 * The components that have to be repainted after the image is loaded.
	 */
	private HashSet<Component> components;

    /**
     * Size is unknown, that's why a repaint is needed
     */
    private boolean needRepaint;

	/**
	 * The listener that is informed when the loading has finished.
	 */
	private LazyLoadingListener waiting;

    /**
     * The pool that manage the loading of Icons.
     */
    private static final ThreadPoolExecutor THREAD_POOL;

    static {
        // only 10 loading Threads in Pool for Image Loading
        THREAD_POOL = new ThreadPoolExecutor( 10, 10, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

            // Loader threads are daemon threads, so pending image loads never keep the JVM from
            // exiting.
            @Override
            public Thread newThread( Runnable run )
            {
                Thread thread = new Thread( run, "Image Loader" );
                thread.setDaemon( true );
                thread.setPriority( Thread.NORM_PRIORITY );
                return thread;
            }
        } );
        try
        {// let the core threads die if no tasks are executed for a while
            // Reflection keeps this working where allowCoreThreadTimeOut is missing; with it, all
            // 10 threads end after 5 idle seconds.
            Method allowCoreThreadTimeOut = THREAD_POOL.getClass().getMethod( "allowCoreThreadTimeOut", Boolean.TYPE );
            allowCoreThreadTimeOut.invoke( THREAD_POOL, new Object[]{Boolean.TRUE} );
        }
        catch( Exception e )
        {// fallback: reduce the number of core threads to 5
            THREAD_POOL.setCorePoolSize( 5 );
        }
    }

    /**
     * Creates an icon that loads the given resource lazily.
     * 
     * @param location
     *            the location
     */
    LazyIcon( String location )
    {
        // No loading starts here; the resource is looked up on the first getImage() call.
        this.location = location;
    }

    /**
     * Creates the icon on the given URL.
     * 
     * @param url
     *            the URL
     */
    public LazyIcon( final URL url )
    {
        loadAsynchron( url );
    }

    /**
     * Load an image.
     * 
     * @param url
     *            the url
     */
    private void loadAsynchron( final URL url )
    {
        THREAD_POOL.execute( new Runnable() {

            @Override
            public void run()
            {
                loadSynchron( url );
                // The listener is read only after the load ends, so one set through setWaiting
                // while loading is still informed, but one set after the task has finished is not.
                if( waiting != null )
                {
                	waiting.loadingFinished();
                }
            }
        } );
    }

    /**
     * Load the image.
     * 
     * @param url
     *            the URL to load the image from
     */
	private void loadSynchron( URL url )
	{
		try
		{
			URLConnection conn = url.openConnection();
			conn.setReadTimeout( 2000 );
			InputStream stream = conn.getInputStream();
			try
			{
				setImage(ImageIO.read(stream));
			}
			finally
			{
				stream.close();
			}
		}
		catch( IOException e )
		{
			// debug code 
			if(url.toString().contains( "/images/design/customerlogo" )){
				System.out.println("no customer logo found");
				return;
			}
			System.out.println( "Requested Image: " + url + " message " + e.getMessage() );
			if( !Boolean.getBoolean( "StackTraceOFF" ) )
				e.printStackTrace();
			// end debug code 
			
			setImage( Toolkit.getDefaultToolkit().getImage( url ) );
		}
        // Shares this lock with the registration in paintIcon; the set is dropped after notifying
        // because later paints find the image and no longer register.
        synchronized( this )
        {
            if( components != null )
            {
                for( Component comp : components )
                {
                    // The anonymous Runnable needs a final copy of the loop variable.
                    final Component comp2 = comp;
                    SwingUtilities.invokeLater( new Runnable() {

                        @Override
                        public void run()
                        {
                            // Invalidate before repaint so layout picks up the real size instead
                            // of the 1x1 placeholder.
                            comp2.invalidate();
                            comp2.repaint();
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
        if( getImage() != null )
        {
            // A 1x1 size was reported before the image arrived, so this paint only forces relayout
            // and draws nothing; the next paint draws at the real size.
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
        { // add listener
            if( c != null )
            {
                synchronized( this )
                {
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
                    // Cell renderers are only painting stamps, so the owning table or list is
                    // stored instead.
                    components.add( findRepaintComponent( c ));
                }
            }
        }
    }

    /**
     * Find the renderer component which has to be repainted, not their renderer.
     * 
     * @param c
     *            the component
     * @return the real component
     */
    private Component findRepaintComponent( Component c )
    {
        // Climbs past renderer and renderer pane; stops at the last component if it has no parent.
        while( (c instanceof DefaultTableCellRenderer || c instanceof CellRendererPane) )
        {
            Component parent = c.getParent();
            if( parent == null )
            {
                break;
            }
            c = parent;
        }
        return c;
    }

    /**
     * @see javax.swing.ImageIcon#getIconWidth()
     */
	@Override
	public int getIconWidth()
	{
        if( getImage() != null )
        {
            return super.getIconWidth();
        }
        // Placeholder size until loaded; also marks that the first paint after loading must redo
        // the layout.
        needRepaint = true;
        return 1;
	}

    /**
     * @see javax.swing.ImageIcon#getIconHeight()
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
     * @see javax.swing.ImageIcon#getImage()
     */
	@Override
	public Image getImage()
	{
		// The resource path is resolved against the class path as absolute, e.g. "img/a.png"
		// becomes "/img/a.png". The location is cleared so the lookup and load start only once,
		// even if the resource is not found.
		if( location != null)
		{
			// search for resources
			URL url = getClass().getResource( location.startsWith("/")?location:'/'+location );
			if( url != null )
			{// found --> start lazy loading
				loadAsynchron( url );
			}
			location = null;
		}
		return super.getImage();
	}

    /**
	 * @param listener
	 *            the listener that should be informed, if the {@link LazyIcon}
	 *            is loaded
	 */
	public void setWaiting( LazyLoadingListener listener )
	{
		waiting = listener;
	}
}
