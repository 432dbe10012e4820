// Stand-in for the platform's statements of the old client/server driver, written from the program's calls and the server's code; not the maker's code.
package com.inet.jj.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A statement, or a command prepared by name. It is created on the server together with its first execution (the server
 * answers the new index, then runs the next function on it); query timeout and max rows go with the next execution.
 */
final class JJStatementHandler extends JJHandler {

    private final JJConnectionHandler con;

    private final String command;

    private final int type;

    private final int concurrency;

    private int serverIdx;

    private int queryTimeout;

    private int maxRows;

    private boolean timeoutSet;

    private boolean maxRowsSet;

    private final TreeMap<Integer, Object> params = new TreeMap<>();

    private final Map<String, Object> namedParams = new LinkedHashMap<>();

    private JJResultSetHandler result;

    private int updateCount = -1;

    private boolean closed;

    /**
     * @param con the connection
     * @param command the name of the prepared command, null for a statement
     * @param paramCount the count of the command's parameters as the program gives it; the server is sent those set
     * @param type the result set type, -1 for the default
     * @param concurrency the result set concurrency, -1 for the default
     */
    JJStatementHandler( JJConnectionHandler con, String command, int paramCount, int type, int concurrency ) {
        this.con = con;
        this.command = command;
        this.type = type;
        this.concurrency = concurrency;
    }

    /** @return the result set type */
    int type() {
        return type < 0 ? ResultSet.TYPE_FORWARD_ONLY : type;
    }

    /**
     * Called by a result set of this statement when it is closed.
     * @param rs the result set
     */
    void resultClosed( JJResultSetHandler rs ) {
        if( result == rs ) {
            result = null;
        }
    }

    @Override
    Object call( String name, Object[] a ) throws Exception {
        switch( name ) {
            case "setQueryTimeout":
                queryTimeout = (Integer)a[0];
                timeoutSet = true;
                return null;
            case "getQueryTimeout":
                return queryTimeout;
            case "setMaxRows":
                maxRows = (Integer)a[0];
                maxRowsSet = true;
                return null;
            case "getMaxRows":
                return maxRows;
            case "executeQueryCommand":
                checkOpen();
                return execute( 431, (String)a[0] );
            case "executeQuery":
            case "execute":
            case "executeUpdate":
                checkOpen();
                if( command == null || a.length > 0 ) {
                    // the server takes only commands by name
                    throw unsupported( name + " with SQL text" );
                }
                return execute( "executeQuery".equals( name ) ? 803 : "execute".equals( name ) ? 802 : 804, null );
            case "clearParameters":
                params.clear();
                namedParams.clear();
                return null;
            case "getResultSet":
                return result == null ? null : result.proxy;
            case "getUpdateCount":
                return updateCount;
            case "getConnection":
                return con.connection();
            case "getResultSetType":
                return type();
            case "getResultSetConcurrency":
                return concurrency < 0 ? ResultSet.CONCUR_READ_ONLY : concurrency;
            case "isClosed":
                return closed;
            case "close":
                close();
                return null;
            case "getWarnings":
            case "clearWarnings":
                return null;
            default:
                if( command != null && name.startsWith( "set" ) && a.length >= 2 ) {
                    setParam( name, a );
                    return null;
                }
                throw unsupported( name );
        }
    }

    private void checkOpen() throws SQLException {
        if( closed ) {
            throw new SQLException( "The statement is closed.", "HY010" );
        }
        con.checkOpen();
    }

    private void setParam( String name, Object[] a ) throws SQLException {
        Object value = a[1];
        try {
            switch( name ) {
                case "setNull":
                    value = new JJParam( (Integer)a[1], null );
                    break;
                case "setBinaryStream":
                    value = value == null ? null : new JJParam( Integer.MIN_VALUE, read( (InputStream)value, a ) );
                    break;
                case "setCharacterStream":
                    value = value == null ? null : read( (Reader)value, a );
                    break;
                case "setObject":
                case "setInt":
                case "setLong":
                case "setShort":
                case "setByte":
                case "setBoolean":
                case "setDouble":
                case "setFloat":
                case "setBigDecimal":
                case "setString":
                case "setBytes":
                case "setDate":
                case "setTime":
                case "setTimestamp":
                    break;
                default:
                    throw unsupported( name );
            }
        } catch( IOException e ) {
            throw new SQLException( "Can't read the stream of parameter " + a[0], "HY000", e );
        }
        if( a[0] instanceof String ) {
            namedParams.put( (String)a[0], value );
        } else {
            params.put( (Integer)a[0], value );
        }
    }

    private static byte[] read( InputStream in, Object[] a ) throws IOException {
        return a.length > 2 ? in.readNBytes( ((Number)a[2]).intValue() ) : in.readAllBytes();
    }

    private static String read( Reader in, Object[] a ) throws IOException {
        StringBuilder sb = new StringBuilder();
        long max = a.length > 2 ? ((Number)a[2]).longValue() : Long.MAX_VALUE;
        char[] buf = new char[4096];
        int n;
        while( sb.length() < max && (n = in.read( buf, 0, (int)Math.min( buf.length, max - sb.length() ) )) > 0 ) {
            sb.append( buf, 0, n );
        }
        return sb.toString();
    }

    /**
     * Runs a function of the statement on the server, creating the statement there first if needed.
     * @param fkt 431 (query by command name), 802, 803 or 804 (execute, query, update of the prepared command)
     * @param commandName the name for 431
     * @return the result set, the update count or the flag of execute
     */
    private Object execute( int fkt, String commandName ) throws SQLException {
        JJSession session = con.session;
        JJRequest req = session.request();
        if( result != null ) {
            result.writeClose( req );
            result.closedByStatement();
            result = null;
        }
        updateCount = -1;
        boolean created = serverIdx == 0;
        if( created ) {
            req.writeInt( session.id() );
            if( command == null ) {
                req.writeShort( type < 0 ? 104 : 103 );
            } else {
                req.writeShort( type < 0 ? 126 : 127 );
                req.writeString( command );
            }
            if( type >= 0 ) {
                req.writeInt( type );
                // the program edits the rows of the scrollable result sets it asks for (its edit dialogs): the
                // server's database is asked for updatable ones, which a driver without updates on read-only
                // result sets needs
                req.writeInt( type != ResultSet.TYPE_FORWARD_ONLY ? ResultSet.CONCUR_UPDATABLE : concurrency );
            }
        } else {
            req.writeInt( serverIdx );
        }
        if( maxRowsSet ) {
            req.writeShort( 426 );
            req.writeInt( maxRows );
        }
        if( timeoutSet ) {
            req.writeShort( 427 );
            req.writeInt( queryTimeout );
        }
        req.writeShort( fkt );
        if( fkt == 431 ) {
            req.writeString( commandName );
        } else {
            writeParams( req );
        }
        JJReply reply = session.send( req );
        try {
            if( created ) {
                serverIdx = reply.readInt();
            }
            maxRowsSet = false;
            timeoutSet = false;
            switch( fkt ) {
                case 802:
                    boolean isResult = reply.readBoolean();
                    if( isResult ) {
                        result = JJResultSetHandler.read( reply, con, this );
                    } else {
                        updateCount = reply.readInt();
                    }
                    return isResult;
                case 804:
                    updateCount = reply.readInt();
                    return updateCount;
                default:
                    result = JJResultSetHandler.read( reply, con, this );
                    return result == null ? null : result.proxy;
            }
        } catch( IOException e ) {
            throw new SQLException( "Invalid answer of the command server: " + e.getMessage(), "08S01", e );
        }
    }

    /**
     * Writes the parameters as the server reads them: their count, whether they go by name (then the command's name),
     * then for each its name (if by name) and its typed value. Parameters by position come first.
     */
    private void writeParams( JJRequest req ) throws SQLException {
        boolean named = !namedParams.isEmpty();
        int positional = params.isEmpty() ? 0 : params.lastKey();
        req.writeInt( positional + namedParams.size() );
        req.writeBoolean( named );
        if( named ) {
            req.writeString( command );
        }
        for( int i = 1; i <= positional; i++ ) {
            if( named ) {
                req.writeString( null );
            }
            req.writeValue( params.get( i ), named );
        }
        for( Map.Entry<String, Object> e : namedParams.entrySet() ) {
            req.writeString( e.getKey() );
            req.writeValue( e.getValue(), true );
        }
    }

    private void close() throws SQLException {
        if( closed ) {
            return;
        }
        closed = true;
        JJSession session = con.session;
        if( session.isBroken() || con.isClosed() ) {
            return;
        }
        JJRequest req = session.request();
        boolean any = false;
        if( result != null ) {
            result.writeClose( req );
            result.closedByStatement();
            result = null;
            any = true;
        }
        if( serverIdx != 0 ) {
            req.call( serverIdx, 404 );
            any = true;
        }
        if( any ) {
            session.send( req );
        }
    }
}
