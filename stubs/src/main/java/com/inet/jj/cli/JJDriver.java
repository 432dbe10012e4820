// Stand-in for the platform's driver of the old client/server protocol, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver of the desktop client's old protocol to the server's command port. The protocol client is not part of
 * this stand-in: connecting fails with an SQLException, which the client shows as a connection error.
 */
public class JJDriver implements Driver {

    @Override
    public Connection connect( String url, Properties info ) throws SQLException {
        throw new SQLException( "The client of the command protocol is not available: " + url );
    }

    @Override
    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( "jdbc:inetjj:" );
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
