// Stand-in for the platform's meta data of the old client/server driver, written from the program's calls and the server's code; not the maker's code.
package com.inet.jj.cli;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The meta data of the database (its result sets come from the server's meta data object) or of a result set (the
 * columns that came with it).
 */
final class JJMetaDataHandler extends JJHandler {

    /** the version of this driver */
    static final String VERSION = "1.0";

    private final JJConnectionHandler con;

    private final JJResultSetHandler rs;

    private int serverIdx;

    JJMetaDataHandler( JJConnectionHandler con ) {
        this.con = con;
        this.rs = null;
    }

    JJMetaDataHandler( JJResultSetHandler rs ) {
        this.con = null;
        this.rs = rs;
    }

    @Override
    Object call( String name, Object[] a ) throws Exception {
        return rs != null ? columns( name, a ) : database( name, a );
    }

    private Object columns( String name, Object[] a ) throws SQLException {
        switch( name ) {
            case "getColumnCount":
                return rs.names.length;
            default:
        }
        int col = (Integer)a[0] - 1;
        if( col < 0 || col >= rs.names.length ) {
            throw new SQLException( "Invalid column index: " + a[0], "07009" );
        }
        switch( name ) {
            case "getColumnName":
                return rs.names[col];
            case "getColumnLabel":
                return rs.labels[col];
            case "getColumnType":
                return rs.types[col];
            default:
                throw unsupported( name );
        }
    }

    private Object database( String name, Object[] a ) throws SQLException {
        switch( name ) {
            case "getDriverName":
                return "command server client (stand-in)";
            case "getDriverVersion":
                return VERSION;
            case "getDriverMajorVersion":
                return 1;
            case "getDriverMinorVersion":
                return 0;
            case "getURL":
                return con.url;
            case "getConnection":
                return con.connection();
            case "getTables":
                con.checkOpen();
                JJSession session = con.session;
                if( serverIdx == 0 ) {
                    JJRequest req = session.request();
                    req.call( session.id(), 107 );
                    serverIdx = readInt( session.send( req ) );
                }
                JJRequest req = session.request();
                req.call( serverIdx, 259 );
                req.writeString( (String)a[0] );
                req.writeString( (String)a[1] );
                req.writeString( (String)a[2] );
                req.writeStrings( (String[])a[3] );
                try {
                    JJResultSetHandler tables = JJResultSetHandler.read( session.send( req ), con, null );
                    return tables == null ? null : tables.proxy;
                } catch( IOException e ) {
                    throw new SQLException( "Invalid answer of the command server: " + e.getMessage(), "08S01", e );
                }
            default:
                throw unsupported( name );
        }
    }

    private static int readInt( JJReply reply ) throws SQLException {
        try {
            return reply.readInt();
        } catch( IOException e ) {
            throw new SQLException( "Invalid answer of the command server: " + e.getMessage(), "08S01", e );
        }
    }
}
