/*
 * Stands in for a browser's applet context in the standalone client. Most methods return null or
 * do nothing, and getApplet returns the parent for any name. Both showDocument overloads lead to
 * showDocumentExec, which opens the URL with the desktop's tools. It tries the Desktop API first
 * and then an ASCII-encoded copy of the URL. If both fail, it runs commands chosen by operating
 * system type.
 */
package inet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * AppletContext for the standalone client, which opens documents in the
 * system browser.
 */
public class StandAloneAppletContext implements AppletContext {

    /**
     * The only applet this context knows; getApplet returns it for every name.
     */
    private Applet                       parent;

    /**
     * Create the context.
     * 
     * @param parent the parent applet
     */
    public StandAloneAppletContext( Applet parent ) {
        this.parent = parent;
    }

    /**
     * @see java.applet.AppletContext#getApplet(java.lang.String)
     */
    @Override
    public Applet getApplet( String name ) {
        // The name is ignored.
        return (parent);
    }

    /**
     * @see java.applet.AppletContext#getApplets()
     */
    @Override
    public Enumeration<Applet> getApplets() {
        return (null);
    }

    /**
     * @see java.applet.AppletContext#getAudioClip(java.net.URL)
     */
    @Override
    public AudioClip getAudioClip( URL url ) {
        return (null);
    }

    /**
     * @see java.applet.AppletContext#getImage(java.net.URL)
     */
    @Override
    public Image getImage( URL url ) {
        return (null);
    }

    /**
     * 
     * @see java.applet.AppletContext#showDocument(java.net.URL)
     */
    @Override
    public void showDocument( URL url ) {
        // The one-argument form passes "_self" and otherwise takes the same path.
        showDocument( url, "_self" );
    }

    /**
     * Detect Desktopfunctions and processing it with one of the browser<br>
     * <br>
     * If the Desktop API is not usable, an operating system specific command
     * or a list of known browsers is tried.
     * 
     * @param url e.g. a mailto or a http address
     * @param target normaly _blank on all http-links
     * @param obj this object
     */
    public static void showDocumentExec( final URL url, String target, Object obj ) {
        // The outer catch handles failures of the fallback commands by printing the URL and the
        // stack trace.
        try {
            boolean awtDesktopUsed = false;

            try {
                // Any exception here, for example a URL that is not a valid URI, triggers the
                // ASCII retry.
                Desktop.getDesktop().browse( url.toURI() );
                awtDesktopUsed = true;
            } catch( Exception exc ) {
                // retry with an ASCII encoded URL
                try {
                    // toASCIIString percent-encodes non-ASCII characters, so "ü" becomes "%C3%BC".
                    URL eurl = new URL( url.toURI().toASCIIString() );
                    Desktop.getDesktop().browse( eurl.toURI() );
                    awtDesktopUsed = true;
                } catch( Exception e ) {
                }
            }

            // The operating-system commands run only when both Desktop attempts failed.
            if( !awtDesktopUsed ) {
                if( HelpDeskClient.isOperatingSystem( 1 ) ) {
                    // For type 1 a single command is started and not waited for, so its exit code
                    // is never checked.
                    Runtime.getRuntime().exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toString() } );
                } else if( HelpDeskClient.isOperatingSystem( 2 ) ) {

                    // For type 2 the commands are tried in this order; each entry is the program
                    // name followed by its arguments.
                    String[][] browserprocesses = {
                            { "sensible-browser", url.toString() },
                            { "x-www-browser", url.toString() },
                            { "gnome-open", url.toString() },
                            { "kfmclient", "exec", url.toString() },
                            { "netscape", "-remote", "openURL(" + url.toString() + ")" },
                            { "netscape", url.toString() },
                            { "firefox", url.toString() },
                            { "opera", url.toString() },
                            { "konqueror", url.toString() },
                            { "epiphany", url.toString() },
                            { "mozilla", url.toString() },
                            { "seamonkey", url.toString() } };

                    // mailto URLs use a list that starts with mail programs instead.
                    if( url.getProtocol().equalsIgnoreCase( "mailto" ) ) {
                        browserprocesses = new String[][] {
                                { "thunderbird", url.toString() },
                                { "evolution", url.toString() },
                                { "gnome-open", url.toString() },
                                { "kfmclient", "exec", url.toString() },
                                { "sensible-browser", url.toString() },
                                { "x-www-browser", url.toString() },
                                { "netscape", "-remote", "openURL(" + url.toString() + ")" },
                                { "netscape", url.toString() },
                                { "firefox", url.toString() },
                                { "opera", url.toString() },
                                { "konqueror", url.toString() },
                                { "epiphany", url.toString() },
                                { "mozilla", url.toString() },
                                { "seamonkey", url.toString() } };
                    }

                    // Each command is awaited; the first with exit code 0 ends the method. A
                    // failure to start, such as a missing program, moves on to the next one. If
                    // none succeed, nothing is reported.
                    for( int p = 0; p < browserprocesses.length; p++ ) {
                        try {
                            Process process = Runtime.getRuntime().exec( browserprocesses[p] );
                            int exitCode = process.waitFor();
                            if( exitCode == 0 ) {
                                // Call successful
                                return;
                            }
                        } catch( Exception exc ) {
                        }
                    }

                } else if( HelpDeskClient.isOperatingSystem( 3 ) ) {
                    // For type 3 the "open" command is awaited, and a non-zero exit code leads to
                    // the reflective call below.
                    Process process = Runtime.getRuntime().exec( new String[] { "open", url.toString() } );
                    int exitCode = process.waitFor();
                    if( exitCode != 0 ) {
                        Class<?> fileMgr;
                        fileMgr = Class.forName( "com.apple.eio.FileManager" );
                        Method openURL;
                        openURL = fileMgr.getDeclaredMethod( "openURL", String.class );
                        openURL.invoke( null, url );
                    }
                }
            }

        } catch( Exception ex ) {
            // The URL is printed so the user can still open it by hand.
            System.out.println( url.toString() );
            ex.printStackTrace();
        }
    }

    /**
     * @see java.applet.AppletContext#showDocument(java.net.URL,
     *      java.lang.String)
     */
    @Override
    public void showDocument( final URL url, String target ) {

        // Passes this context as the third argument.
        showDocumentExec( url, target, this );
    }

    /**
     * @see java.applet.AppletContext#showStatus(java.lang.String)
     */
    @Override
    public void showStatus( String status ) {
    }

    /**
     * @see java.applet.AppletContext#getStream(java.lang.String)
     */
    @Override
    public InputStream getStream( String key ) {
        // No streams are kept, so every key gives null.
        return (null);
    }

    /**
     * @see java.applet.AppletContext#getStreamKeys()
     */
    @Override
    public Iterator<String> getStreamKeys() {
        // Returns null instead of an empty iterator.
        return (null);
    }

    /**
     * @see java.applet.AppletContext#setStream(java.lang.String,
     *      java.io.InputStream)
     */
    @Override
    public void setStream( String key, InputStream stream ) {
    }

}
