/*
 * Keeps one desktop client per server address, using a key built from the request URL's resolved
 * host address and port that maps, in the user preferences of this package, to a local port. On
 * start, if a port is stored under the key, it connects there and sends a to-front or open-ticket
 * command, and an OK answer ends this process. Otherwise it opens its own loopback server socket
 * on a free port, stores that port under the key and answers each connection on a background
 * thread by showing the frame and, for an open-ticket command, the ticket. A shutdown hook removes
 * the key and closes the socket.
 */
package inet;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Handle Instance check for Desktopversion Startupparameter: -Dhds.requesturl
 * (without it there is no single instance handling)
 */
public class SingleInstanceHandler {

    /**
     * The open-ticket command carries the ticket number after its trailing space, e.g.
     * "COMMAND_OPEN_TICKET: 42".
     */
    public static final String COMMAND_TO_FRONT   = "COMMAND_TO_FRONT";
    public static final String COMMAND_OPEN_TICKET = "COMMAND_OPEN_TICKET: ";
    public static final String COMMAND_OK = "COMMAND_OK";

    private final HelpDeskClient instance;
    private String             single_instance_key;
    /**
     * A message is whatever one read returns, at most 128 bytes.
     */
    private byte[]             readBuffer         = new byte[128];

    /**
     * Starte eine Prefernces-Verwaltung, welche in der Lage ist, eine einzige
     * Instanz zu erkennen, um diese ggf. zuruecken zu holen.
     * 
     * @param instance
     */
    protected SingleInstanceHandler( HelpDeskClient instance ) {
        this.instance = instance;

        // Without parameter 15 the key stays null and no preference or socket is set up.
        String single_instance_url = instance.getParameter( 15 );
        if( single_instance_url == null ) {
            // not singleinstance handling
            return;
        }
        try {
            URL url = new URL( single_instance_url );
            InetAddress inet = InetAddress.getByName( url.getHost() );
            single_instance_key = inet.getHostAddress() + ':' + url.getPort();
        } catch( Exception ex ) {
            ex.printStackTrace();
            // If the URL can't be parsed or resolved, the raw string becomes the key.
            single_instance_key = single_instance_url;
        }

        /** Nur eine Laufende Version starten */
        final Preferences preferences = Preferences.userNodeForPackage( getClass() );
        // -1 means no running instance has registered for this key.
        int port = preferences.getInt( single_instance_key, -1 );
        if( port != -1 ) {
            try {
                // An OK answer exits the JVM here; on any other answer or error this process goes
                // on to become the registered instance.
                connectToMainInstance( port );
            } catch( Exception ex ) {
                System.out.println( "could not connect to instance on port " + port + "..." + ex.getMessage() );
            }
        }

        // Aufbau des SingleInstance Partners
        try {
            // Port 0 lets the system choose a free port, and binding to loopback keeps the socket
            // reachable only from this machine.
            final ServerSocket serverSocket = new ServerSocket( 0, 0, InetAddress.getByName( "127.0.0.1" ) );
            // Flushing stores the port at once, so an instance started next finds it.
            preferences.putInt( single_instance_key, serverSocket.getLocalPort() );
            preferences.flush();

            // One thread serves connections one after another; the loop ends only when accept
            // throws, e.g. once the shutdown hook has closed the socket.
            Executors.newSingleThreadExecutor().execute( new Runnable() {
                @Override
                public void run() {
                    try {
                        while( true ) {
                            Socket socket = serverSocket.accept();
                            try( socket ) {
                                final InputStream in = socket.getInputStream();
                                String message = readFromStream( in );
                                final OutputStream out = socket.getOutputStream();
                                // A failure sends back the exception message instead, so the
                                // caller doesn't exit.
                                String answer = COMMAND_OK;
                                try {
                                    handleMessage( message );
                                } catch( Exception ex ) {
                                    ex.printStackTrace();
                                    answer = String.valueOf( ex.getMessage() );
                                }
                                out.write( answer.getBytes() );
                                out.flush();
                            } catch( Exception ex ) {
                                ex.printStackTrace();
                            }
                        }
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
            } );

            Runtime.getRuntime().addShutdownHook( new Thread( "Preferences remover" ) {
                @Override
                public void run() {
                    // Removing the key keeps later starts from trying a port that no longer
                    // listens.
                    removePeference( single_instance_key );
                    try {
                        serverSocket.close();
                    } catch( Exception ex ) {
                    }
                }
            } );
        } catch( Exception ex ) {
            ex.printStackTrace();
            // Without a socket, any port stored by an earlier instance is cleared.
            removePeference( single_instance_key );
        }
    }

    /**
     * Handles all commands from other instances.
     * @param param the command string
     * @throws SQLException 
     */
    private void handleMessage( String param ) throws SQLException {
        JFrame frm = instance.getFrame();
        SizesAndPositionFunctions.showWindow( frm );
        // Every command shows the window; only the open-ticket one also opens a ticket, and a
        // number that doesn't parse ends up as the answer text.
        if( param.startsWith( COMMAND_OPEN_TICKET ) ) {
            param = param.substring(COMMAND_OPEN_TICKET.length());
            this.instance.getMainTabPanel().showTicket( Integer.parseInt( param ) );
        }
        System.out.println( "GOT MESSAGE: "+param );
    }

    /**
     * Remove the stored port of an instance from the preferences
     * 
     * @param key the instance key
     */
    private void removePeference( String key ) {
        try {
            Preferences preferences = Preferences.userNodeForPackage( getClass() );
            preferences.remove( key );
            preferences.flush();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Contact the main instance to set it to front. And close after that.
     * 
     * @param port the port
     * @throws Exception
     */
    private void connectToMainInstance( int port ) throws Exception {
        try( Socket socket = new Socket( "127.0.0.1", port ) ) {
            String ticketid = this.instance.getParameter( 4 );
            OutputStream out = socket.getOutputStream();
            String command = COMMAND_TO_FRONT;
            // A non-empty parameter 4 is sent as the ticket to open.
            if( ticketid != null && ticketid.length()>0 ) {
                command = COMMAND_OPEN_TICKET+ticketid;
            }
            out.write( command.getBytes() );
            out.flush();
            InputStream in = socket.getInputStream();
            String answer = readFromStream( in );
            close( in, out, socket );
            // Any other answer returns normally, and the constructor then starts its own server.
            if( COMMAND_OK.equals( answer ) ) {
                System.exit( 0 );
            }
        } catch( Exception ex ) {
            throw ex;
        }
    }

    private String readFromStream( InputStream in ) throws Exception {
        int count = in.read( readBuffer );
        return new String( readBuffer, 0, count );
    }

    private void close( InputStream in, OutputStream out, Socket socket ) {
        try {
            in.close();
        } catch( Exception ex ) {
        }
        try {
            out.close();
        } catch( Exception ex ) {
        }
        try {
            socket.close();
        } catch( Exception ex ) {
        }
    }
}
