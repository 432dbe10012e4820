/*
 * Runs the help desk client as a standalone desktop program. main registers an optional "Cookie="
 * argument and then builds the client. The constructor installs a single-instance handler, sets
 * the client variables and calls initIntern. initIntern redirects console output to a temp file,
 * applies a time zone and sets the codebase from system properties, then shows a splash window,
 * waits for the look and feel and creates the main JFrame. setMainPanel and showMainPanel then
 * attach the content, size and centre the frame and dispose the splash, whose window field
 * getMessageBoxParent also reads.
 */
package inet;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.viewer.client.InetCookieHandler;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Daten, die der Client dem Applet per Parameter uebermittelt, werden im Applet
 * entweder ueber den Parameter-Namen oder ueber den entsprechenden Int-Wert der
 * Konstanten bestimmt.
 */
public class HelpDeskAlone2 extends HelpDeskClient {

    private static final long serialVersionUID = 1L;

    /**
     * Mindesgroesse von Dialogen ...
     */
    public final static Dimension DIALOG_MINIMUM_SHOW = new Dimension( 325, 200 );

    /**
     * Das Splash-Fenster
     */
    private Window                window;

    /**
     * defaultkonstruktor
     */
    public HelpDeskAlone2() {
        // The handler receives this client before any other initialisation runs; no reference to
        // it is kept here.
        new SingleInstanceHandler( this );

        //Hier kommt die Uebersetzung von den Variablen pro Client
        setClientVariables();

        // Runs last in the constructor, so it sees the values that setClientVariables has just
        // set.
        initIntern();
    }

    /**
     * Initialisiere programmweite variablen ...
     */
    protected void initIntern() {

        // Write debug info to file in java.io.tmpdir folder, optional
        if( getSystemProperty( "hds.out" ) == null ) {
            // Redirection happens only when neither "jnlp.hds.out" nor "hds.out" is set; any
            // failure is printed and startup carries on with the normal console.
            try {
                String tmpdir = System.getProperty( "java.io.tmpdir" );
                if( tmpdir != null ) {
                    String p;
                    // Adds a separator only when tmpdir lacks a trailing one, so "/tmp" and
                    // "/tmp/" both give "/tmp/HelpdeskClient.txt".
                    if( tmpdir.endsWith( File.separator ) ) {
                        p = "";
                    } else {
                        p = File.separator;
                    }

                    // The target path is reported before the streams below are switched.
                    debugOut( this, "Write debug to " + tmpdir + p + "HelpdeskClient.txt", true );

                    // FileOutputStream without append mode overwrites the file on every start, and
                    // stdout and stderr share this one stream.
                    PrintStream out = new PrintStream( new FileOutputStream( tmpdir + p + "HelpdeskClient.txt" ) );
                    System.setOut( out );
                    System.setErr( out );
                }
            } catch( Throwable e ) {
                e.printStackTrace();
            }
        }

        // Reads "jnlp.user.timezone" or "user.timezone"; the default zone changes only if the
        // value matches a known ID.
        testTimezoneSettings( getSystemProperty( "user.timezone" ) );

        // getCodeBase returns null when no codebase property is set or its value is not a valid
        // URL.
        setCodebase( getCodeBase() );

        startInit();

        // The splash is shown after startInit and before the look-and-feel wait, so it is visible
        // while the wait blocks.
        showSplashScreen();

        waitLookAndFeelInitialized();

        /** Dialog als Frame erzeugen!*/
        String title = getTitle();
        // The frame is created only after waitLookAndFeelInitialized returns, and its name is kept
        // equal to its title, as setFrametitle also does.
        JFrame frm = new JFrame( title );
        frm.setName( title );
        setFrame( frm );
        // Closing the window does nothing by itself; this client is added as window listener in
        // setMainPanel and handles the close.
        frm.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        setMainImagesToFrame( frm );
    }

    /**
     * @see HelpDeskClient#setFrametitle(String)
     */
    @Override
    public void setFrametitle( String title ) {
        // Null or blank titles are ignored, so the frame keeps its current title.
        if( title != null && title.trim().length() > 0 ) {
            try {
                // The caller is paused for 590 ms before the title changes; an interruption only
                // shortens the pause.
                Thread.sleep( 590 );
            } catch( Throwable e ) {
            }
            // Assumes the frame already exists, which initIntern guarantees once the constructor
            // has finished.
            JFrame frame = getFrame();
            frame.setTitle( title );
            frame.setName( title );
        }
    }

    /**
     * The same fixed string titles both the main frame and the splash frame.
     */
    private String getTitle() {
        return "i-net HelpDesk";
    }

    /**
     * Zeigt die Startseite des Prgramm, welches in einem Extra-JFrame vorher
     * geladen wird
     */
    private void showSplashScreen() {
        try {
            final Container cont;

            // For operating system type 2 the splash is an undecorated JFrame that carries the
            // program images; otherwise it is a plain JWindow. Both cases store it in window.
            if( isOperatingSystem( 2 ) ) {
                JFrame s;
                window = s = new JFrame( getTitle() );
                s.setUndecorated( true );
                s.getRootPane().setWindowDecorationStyle( JRootPane.NONE );
                setMainImagesToFrame( s );
                cont = s.getContentPane();
            } else {
                JWindow s;
                window = s = new JWindow();
                cont = s.getContentPane();
            }

            cont.setLayout( new BorderLayout() );

            // Each invalidation repacks and recentres the splash. When initSplash adds content,
            // the window grows to fit and stays centred.
            final JPanel startbild = new JPanel() {
                @Override
                public void invalidate() {
                    super.invalidate();
                    window.pack();
                    frameToCenter( window );
                }
            };
            cont.add( startbild );
            startbild.setLayout( new BorderLayout() );
            initSplash( startbild );
            // This explicit call does the first pack and centring before the splash becomes
            // visible.
            startbild.invalidate();

            window.setVisible( true );
        } catch( RuntimeException ex ) {
            // Only runtime exceptions are caught; they are printed and startup continues without a
            // visible splash.
            ex.printStackTrace();
        }
    }

    /**
     * Setzt ein Fenster in die Mitte des Bildschirms
     * 
     * @param wnd Window
     */
    private static void frameToCenter( java.awt.Window wnd ) {
        // Centres on the local graphics environment's centre point, using the window's current
        // size. For example, with centre (960,540) and a 400x300 window the location is (760,390),
        // so size must be set first.
        GraphicsEnvironment localEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point tmpPt = localEnv.getCenterPoint();
        Dimension frameSize = wnd.getSize();
        wnd.setLocation( tmpPt.x - frameSize.width / 2, tmpPt.y - frameSize.height / 2 );
    }

    /**
     * @see HelpDeskClient#setMainPanel(javax.swing.JComponent)
     */
    @Override
    protected void setMainPanel( JComponent dlgPanel ) {
        JFrame frm;
        // Polls every 100 ms until the frame exists; interruptions are ignored and polling
        // continues.
        while( ( frm = getFrame() ) == null ) {
            try {
                Thread.sleep( 100 );
            } catch( Exception e1 ) {
            }
        }
        // "Center" is the BorderLayout centre constraint, and a JFrame content pane uses
        // BorderLayout by default.
        frm.getContentPane().add( "Center", dlgPanel );

        // Turns off dynamic layout during resizing for the whole toolkit, not only for this frame.
        frm.getToolkit().setDynamicLayout( false );
        // initFirstDialog and forcePanelShow run later on the event dispatch thread, after the
        // window listener below has already been added.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                initFirstDialog();
                forcePanelShow();
            }
        } );

        getFrame().addWindowListener( this );
    }

    /**
     * @see HelpDeskClient#showMainPanel()
     */
    @Override
    public void showMainPanel() {
        JFrame frm = getFrame();
        Dimension screenSize = SizesAndPositionFunctions.getScreenSize();
        // For a 1920x1080 screen the minimum initial size is 1280x720 and the default preferred
        // size is 1600x900.
        Dimension minInitSize = new Dimension( ( screenSize.width * 2 / 3 ), ( screenSize.height * 2 / 3 ) );
        Dimension preferredSize = new Dimension( ( screenSize.width * 5 / 6 ), ( screenSize.height * 5 / 6 ) );

        // A stored value below the minimum, including the -1 default, is raised to it. With no
        // stored height on 1080 the height becomes 720; a stored 1000 stays 1000; a stored 2000 is
        // not below 1080, so 900 is kept.
        int h = getUserProfilInt( "wndH", -1 );
        if( h < minInitSize.height ) {
            h = minInitSize.height;
        }
        if( h < screenSize.height ) {
            preferredSize.height = h;
        }

        // Width follows the same rule: no stored width on 1920 gives 1280, and a value of at least
        // 1920 keeps the default 1600.
        int w = getUserProfilInt( "wndW", -1 );
        if( w < minInitSize.width ) {
            w = minInitSize.width;
        }
        if( w < screenSize.width ) {
            preferredSize.width = w;
        }

        frm.setMinimumSize( DIALOG_MINIMUM_SHOW );
        frm.setPreferredSize( preferredSize );
        frm.setSize( preferredSize );
        // Centring uses the size set just above.
        frameToCenter( frm );

        // When the user option "Fullscreen" is "true", the frame is maximised in both directions
        // within the usable screen bounds.
        if( "true".equals( getUserOption( "Fullscreen" ) ) ) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            frm.setMaximizedBounds( ge.getMaximumWindowBounds() );
            frm.setExtendedState( Frame.MAXIMIZED_BOTH );
        }

        // The splash is disposed only here. Clearing the field makes getMessageBoxParent return
        // the frame from now on.
        window.setVisible( false );
        window.dispose();
        window = null;

        frm.setVisible( true );
    }

    /**
     * Muss fuer die JOptionPane-Message-Dialoge eingebunden werden um genau
     * wissen, welches Fensters das Eltern-Objekt ist. Solange der Splash
     * angezeigt wird, ist dieser das Eltern-Objekt; unter Linux wird er
     * stattdessen ausgeblendet und null geliefert.
     * 
     * @return Window Message-Box-Parent
     * @see HelpDeskClient#getMessageBoxParent()
     */
    @Override
    public Window getMessageBoxParent() {

        // Waits in 300 ms steps until either the main frame or the splash exists.
        while( getFrame() == null && window == null ) {
            try {
                Thread.sleep( 300 );
            } catch( Throwable e ) {
                e.printStackTrace();
            }
        }

        if( window != null ) {
            // Hiding does not clear window, so later calls on this operating system type keep
            // returning null until showMainPanel disposes the splash.
            if( isOperatingSystem( 2 ) ) {
                window.setVisible( false );
                return (null);
            } else {
                return window;
            }
        }
        return getFrame();
    }

    /**
     * @see HelpDeskClient#getParameter(int)
     */
    @Override
    public String getParameter( int typ ) {
        // Maps numeric parameter types. Type 0 is the current user name and type 1 is the host of
        // the codebase; the listed others read system properties, and unlisted types such as 2 or
        // 5 return null.
        switch( typ ) {
        case 0:
            return getCurrentUserName();
        case 1:
            return getCodebase().getHost();
        case 3:
            return getSystemProperty( "hds.theme" );
        case 4:
            return getSystemProperty( "ticketid" );
        case 6:
            return getSystemProperty( "debug" );
        case 7:
            return getSystemProperty( "hds.fontscale" );
        case 10:
            return getSystemProperty( "hds.login" );
        case 11:
            return getSystemProperty( "hds.dbauth" );
        case 13:
            return getSystemProperty( "hds.windowslogin" );
        case 15:
            return getSystemProperty( "hds.requesturl" );
        default:
            return (null);
        }
    }

    /**
     * Get the Property from the SystemPropertys or if a JWS-startup it could
     * also be found with the prefix "jnlp.".
     * 
     * @param which external key for the property for search up the entire
     *            internal helpdesk string
     * @return the found value or null
     */
    private String getSystemProperty( String which ) {
        // The "jnlp."-prefixed key wins, so "jnlp.debug" is used before "debug". A Throwable from
        // the second lookup leaves null.
        String param = System.getProperty( "jnlp." + which );
        if( param == null ) {
            try {
                param = System.getProperty( which );
            } catch( Throwable e ) {
            }
        }
        return param;
    }

    /**
     * @see HelpDeskClient#getAppletContext()
     */
    @Override
    public AppletContext getAppletContext() {
        // A new context is created on each call; the only state it holds is this client.
        return new StandAloneAppletContext( this );
    }

    /**
     * @see javax.swing.JApplet#destroy()
     */
    @Override
    public void destroy() {
        // Closing goes through instanceClose with false.
        instanceClose( false );
    }

    /**
     * Liefert die Codebase aus den System-Properties
     */
    @Override
    public URL getCodeBase() {
        // Runs privileged and prefers "jnlp.hds.codebase" over "hds.codebase". If neither is set,
        // the URL constructor throws, the error is printed and null is returned.
        return AccessController.doPrivileged( new PrivilegedAction<URL>() {
            @Override
            public URL run() {
                try {
                    String urlString = System.getProperty( "jnlp.hds.codebase" );
                    return new URL( urlString != null ? urlString : System.getProperty( "hds.codebase" ) );
                } catch( Throwable e ) {
                    e.printStackTrace();
                }
                return (null);
            }
        } );
    }

    /**
     * Startet den Client
     * 
     * @param args Bei Remote keine Argumente, bei lokaler Installation, wird
     *            ein Cookie-String mitgegeben
     */
    public static void main( final String[] args ) {
        // The EDT-violation repaint manager is installed only when the property is exactly "true".
        if( "true".equals( System.getProperty( "REPORT_EDT_VIOLATIONS" ) ) ) {
            RepaintManager.setCurrentManager( new EDTViolationRepaintManager() );
        }

        try {
            String cookie = null;
            // substring(7) strips "Cookie=", so "Cookie=SID=abc" yields "SID=abc". The cookie is
            // registered only when "jnlp.codebase" is non-empty, and a later Cookie argument is
            // set after an earlier one.
            for( String s : args ) {
                if( s.startsWith( "Cookie=" ) ) {
                    cookie = s.substring( 7 );
                    String jnlpCodebase = System.getProperty( "jnlp.codebase" );
                    if( jnlpCodebase != null && jnlpCodebase.length() > 0 ) {
                        InetCookieHandler.setInitialCookie( new URI( jnlpCodebase ), cookie );
                    }
                }
            }

            // The whole startup runs in the constructor; any error is only printed.
            new HelpDeskAlone2();
        } catch( Throwable e ) {
            e.printStackTrace();
        }
    }

    /**
     * Setzt die Default-Zeitzone auf die angegebene, falls diese verfuegbar
     * ist. Ansonsten werden alle verfuegbaren Zeitzonen ausgegeben.
     * 
     * @param timezone gewuenschte Zeitzone oder null
     */
    protected static void testTimezoneSettings( String timezone ) {
        // A null time zone leaves the default unchanged.
        if( timezone != null ) {
            try {
                // Comparison ignores case, so nothing changes when the requested zone is already
                // the default.
                if( timezone.equalsIgnoreCase( TimeZone.getDefault().getID() ) ) {
                    return;
                }
                String[] timezones = TimeZone.getAvailableIDs();
                // The first case-insensitive match wins, and its exact ID from the list is
                // installed, so "europe/berlin" sets "Europe/Berlin".
                for( int i = 0; i < timezones.length; i++ ) {
                    if( timezone.equalsIgnoreCase( timezones[i] ) ) {
                        System.out.println( "Change timezone to: " + timezones[i] );
                        TimeZone.setDefault( TimeZone.getTimeZone( timezones[i] ) );
                        return;
                    }
                }
                // With no match the default stays unchanged, and every available ID is printed,
                // numbered from 1.
                for( int i = 0; i < timezones.length; i++ ) {
                    System.out.println( ( i + 1 ) + ". timezone: " + timezones[i] );
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }
}
