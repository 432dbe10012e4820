// Stand-in for the platform's driver of the old client/server protocol, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver of the desktop client's protocol to the server's command server, reached over HTTP through the server's
 * proxy servlet. URL: {@code jdbc:inetjj:<http URL of the proxy>[?name=value[&...]];<user data source>}; the user data
 * source (or a JDBC URL) is the server's name of the database.
 */
public class JJDriver implements Driver {

    private static final String PREFIX = "jdbc:inetjj:";

    @Override
    public Connection connect( String url, Properties info ) throws SQLException {
        if( !acceptsURL( url ) ) {
            return null;
        }
        String rest = url.substring( PREFIX.length() );
        int semi = rest.lastIndexOf( ';' );
        if( semi < 0 ) {
            throw new SQLException( "No data source in the URL: " + url, "08001" );
        }
        Map<String, String> props = new LinkedHashMap<>();
        props.put( "jj_url", rest.substring( semi + 1 ) );
        String address = rest.substring( 0, semi );
        int query = address.indexOf( '?' );
        if( query >= 0 ) {
            for( String pair : address.substring( query + 1 ).split( "&" ) ) {
                int eq = pair.indexOf( '=' );
                if( eq > 0 ) {
                    props.put( pair.substring( 0, eq ), pair.substring( eq + 1 ) );
                }
            }
            address = address.substring( 0, query );
        }
        if( info != null ) {
            for( String key : info.stringPropertyNames() ) {
                props.putIfAbsent( key, info.getProperty( key ) );
            }
        }
        URL endpoint;
        try {
            endpoint = new URL( address );
        } catch( MalformedURLException e ) {
            throw new SQLException( "Invalid address of the command server: " + address, "08001", e );
        }
        if( !endpoint.getProtocol().startsWith( "http" ) ) {
            throw new SQLException( "Only the HTTP proxy of the command server is supported: " + address, "08001" );
        }
        JJConnectionHandler con = new JJConnectionHandler( JJSession.login( endpoint, props ), url );
        return con.proxy( JJConnection.class );
    }

    @Override
    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( PREFIX );
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
