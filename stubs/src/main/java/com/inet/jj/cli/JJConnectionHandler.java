// Stand-in for the platform's connection of the old client/server driver, written from the program's calls and the server's code; not the maker's code.
package com.inet.jj.cli;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The connection: a session on the command server. Statements are created on the server with their first execution.
 */
final class JJConnectionHandler extends JJHandler {

    final JJSession session;

    final String url;

    private boolean closed;

    private DatabaseMetaData metaData;

    JJConnectionHandler( JJSession session, String url ) {
        this.session = session;
        this.url = url;
    }

    /** @return the proxy of this connection */
    JJConnection connection() {
        return (JJConnection)proxy;
    }

    /**
     * @return true if closed or lost
     */
    boolean isClosed() {
        return closed || session.isBroken();
    }

    /**
     * @throws SQLException if the connection is closed
     */
    void checkOpen() throws SQLException {
        if( closed ) {
            throw new SQLException( "The connection is closed.", "08003" );
        }
    }

    @Override
    Object call( String name, Object[] a ) throws Exception {
        switch( name ) {
            case "createStatement":
                checkOpen();
                if( a.length == 0 ) {
                    return new JJStatementHandler( this, null, 0, -1, -1 ).proxy( JJStatement.class );
                }
                return new JJStatementHandler( this, null, 0, (Integer)a[0], (Integer)a[1] ).proxy( JJStatement.class );
            case "prepareCommand":
                checkOpen();
                int type = a.length > 2 ? (Integer)a[2] : -1;
                int concurrency = a.length > 2 ? (Integer)a[3] : -1;
                return new JJStatementHandler( this, (String)a[0], (Integer)a[1], type, concurrency ).proxy( JJPreparedStatement.class );
            case "getMetaData":
                checkOpen();
                if( metaData == null ) {
                    metaData = new JJMetaDataHandler( this ).proxy( DatabaseMetaData.class );
                }
                return metaData;
            case "isClosed":
                return isClosed();
            case "isValid":
                return !isClosed();
            case "close":
                if( !closed ) {
                    closed = true;
                    if( !session.isBroken() ) {
                        try {
                            JJRequest req = session.request();
                            req.call( session.id(), 101 );
                            session.send( req );
                        } catch( SQLException e ) {
                            // the session ends on the server anyway, by its inactive timeout
                        }
                    }
                }
                return null;
            case "getAutoCommit":
                return true;
            case "getHoldability":
                return ResultSet.HOLD_CURSORS_OVER_COMMIT;
            case "getWarnings":
                return null;
            case "clearWarnings":
                return null;
            default:
                throw unsupported( name );
        }
    }
}
