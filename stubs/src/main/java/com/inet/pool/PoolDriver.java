// Stand-in for the platform's connection pool driver, written from the program's calls; not the maker's code.
package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for {@code jdbc:inetpool:<url>}: it hands {@code jdbc:<url>} to the driver of that URL. MySQL
 * URLs go to the MariaDB driver ({@code jdbc:mariadb:}). Registered through META-INF/services/java.sql.Driver.
 */
public class PoolDriver implements Driver {

    /** The prefix of the URLs of this driver. */
    public static final String PREFIX = "jdbc:inetpool:";

    static {
        try {
            DriverManager.registerDriver( new PoolDriver() );
        } catch( SQLException e ) {
            throw new ExceptionInInitializerError( e );
        }
    }

    /**
     * Returns the URL that the real driver gets.
     * @param url a URL of this driver
     * @return the URL without the pool prefix
     */
    static String targetUrl( String url ) {
        String target = "jdbc:" + url.substring( PREFIX.length() );
        if( target.startsWith( "jdbc:mysql:" ) ) {
            target = "jdbc:mariadb:" + target.substring( "jdbc:mysql:".length() );
        }
        return target;
    }

    @Override
    public Connection connect( String url, Properties info ) throws SQLException {
        if( !acceptsURL( url ) ) {
            return null;
        }
        return DriverManager.getConnection( targetUrl( url ), info == null ? new Properties() : info );
    }

    @Override
    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( PREFIX );
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException {
        return DriverManager.getDriver( targetUrl( url ) ).getPropertyInfo( targetUrl( url ), info );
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
