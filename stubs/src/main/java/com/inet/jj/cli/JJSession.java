// Stand-in for the platform's transport of the old client/server driver, written from the server's and the HTTP proxy's code; not the maker's code.
package com.inet.jj.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A session on the server's command server, reached over HTTP through its proxy servlet: one POST per request, whose
 * body is the request's packets and whose answer is the server's packets. The session's id leads every request; the
 * connection of the session is the server object with the same index.
 */
final class JJSession {

    private final URL endpoint;

    private final int key = ThreadLocalRandom.current().nextInt( 0x10000 );

    private int id;

    private volatile boolean broken;

    private JJSession( URL endpoint ) {
        this.endpoint = endpoint;
    }

    /**
     * Logs in: the server opens a connection to the user data source or JDBC URL in the property jj_url.
     * @param endpoint the URL of the proxy servlet
     * @param props the properties of the login, with jj_url
     * @return the session
     * @throws SQLException if the server refuses or can't be reached
     */
    static JJSession login( URL endpoint, Map<String, String> props ) throws SQLException {
        JJSession session = new JJSession( endpoint );
        // the key is read before the properties, so their strings are already keyed
        JJRequest body = new JJRequest( 0, session.key );
        body.writeInt( 1 ); // version of the request, not read by the server
        body.writeShort( -1 ); // through the HTTP proxy, which appends the client's host name
        body.writeInt( session.key );
        body.writeInt( props.size() );
        for( Map.Entry<String, String> e : props.entrySet() ) {
            body.writeString( e.getKey() );
            body.writeString( e.getValue() );
        }
        try {
            session.id = session.exchange( body.toBytes( true ) ).readInt();
        } catch( IOException e ) {
            throw new SQLException( "Invalid login answer of the command server", "08S01", e );
        }
        return session;
    }

    /** @return the session's id, also the index of its connection on the server */
    int id() {
        return id;
    }

    /** @return a new request of this session */
    JJRequest request() {
        return new JJRequest( id, key );
    }

    /** @return true once a transport error or the server's end of the session was seen */
    boolean isBroken() {
        return broken;
    }

    /**
     * Sends a request and reads the answer.
     * @param req the request
     * @return the answer
     * @throws SQLException the server's error, or a transport error (SQL state 08S01)
     */
    JJReply send( JJRequest req ) throws SQLException {
        if( broken ) {
            throw new SQLException( "The connection to the command server is lost.", "08S01" );
        }
        return exchange( req.toBytes( false ) );
    }

    private synchronized JJReply exchange( byte[] body ) throws SQLException {
        try {
            HttpURLConnection http = (HttpURLConnection)endpoint.openConnection();
            int timeout = DriverManager.getLoginTimeout();
            http.setConnectTimeout( timeout > 0 ? timeout * 1000 : 30000 );
            http.setRequestMethod( "POST" );
            http.setDoOutput( true );
            http.setUseCaches( false );
            http.setRequestProperty( "Content-Type", "application/octet-stream" );
            http.setFixedLengthStreamingMode( body.length );
            try( OutputStream out = http.getOutputStream() ) {
                out.write( body );
            }
            int code = http.getResponseCode();
            if( code != HttpURLConnection.HTTP_OK ) {
                throw new IOException( "HTTP " + code + " from " + endpoint );
            }
            byte[] answer;
            try( InputStream in = http.getInputStream() ) {
                answer = in.readAllBytes();
            }
            return new JJReply( answer, key );
        } catch( IOException e ) {
            broken = true;
            throw new SQLException( "The connection to the command server is lost: " + e.getMessage(), "08S01", e );
        } catch( SQLException e ) {
            if( "08S01".equals( e.getSQLState() ) ) {
                broken = true;
            }
            throw e;
        }
    }
}
