// Stand-in for the platform's result set of the old client/server driver, written from the program's calls and the server's code; not the maker's code.
package com.inet.jj.cli;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;

/**
 * A result set whose cursor lives on the server. Rows are read ahead in blocks (function 579), those of a scrollable
 * statement one by one (580); other moves go to the
 * server and answer the row they reach. Updates are kept here until updateRow or insertRow sends them; before a
 * function on the current row the server's cursor is put on it first (absolute), if the reading ahead moved it.
 */
final class JJResultSetHandler extends JJHandler {

    private static final int BEFORE = 0, ON = 1, AFTER = 2;

    /** marks a column updated to SQL NULL */
    private static final Object NULL = new Object();

    private final JJConnectionHandler con;

    private final JJStatementHandler statement;

    private final int idx;

    private final int metaIdx;

    final String[] names;

    final String[] labels;

    final int[] types;

    private int state = BEFORE;

    private int row;

    private Object[] current;

    private final ArrayDeque<Object[]> ahead = new ArrayDeque<>();

    /** the server's cursor is after the last row */
    private boolean serverEnd;

    /** the server's cursor is before the first row though this side is not: the next next() starts over */
    private boolean restart;

    private boolean serverOnInsertRow;

    private Object[] insertRow;

    private Object[] updates;

    private boolean wasNull;

    private boolean closed;

    private JJResultSetHandler( JJConnectionHandler con, JJStatementHandler statement, int idx, int metaIdx, int count ) {
        this.con = con;
        this.statement = statement;
        this.idx = idx;
        this.metaIdx = metaIdx;
        names = new String[count];
        labels = new String[count];
        types = new int[count];
    }

    /**
     * Reads a result set as the server writes it: its index (-1 for none), the index of its meta data, the count of
     * columns, and for each column its name, label and SQL type.
     * @param reply the answer
     * @param con the connection
     * @param statement the statement, null for one of the database's meta data
     * @return the result set, null for none
     * @throws IOException if the answer is cut
     */
    static JJResultSetHandler read( JJReply reply, JJConnectionHandler con, JJStatementHandler statement ) throws IOException {
        int idx = reply.readInt();
        if( idx == -1 ) {
            return null;
        }
        int metaIdx = reply.readInt();
        int count = reply.readInt();
        JJResultSetHandler rs = new JJResultSetHandler( con, statement, idx, metaIdx, count );
        for( int i = 0; i < count; i++ ) {
            rs.names[i] = reply.readString();
            rs.labels[i] = reply.readString();
            rs.types[i] = reply.readInt();
        }
        rs.proxy( JJResultSet.class );
        return rs;
    }

    /**
     * Writes the closing of this result set into a request.
     * @param req the request
     */
    void writeClose( JJRequest req ) {
        req.call( idx, 505 );
        req.writeInt( metaIdx );
    }

    /** Marks this result set closed because its statement closed it on the server. */
    void closedByStatement() {
        closed = true;
    }

    @Override
    Object call( String name, Object[] a ) throws Exception {
        if( "close".equals( name ) ) {
            close();
            return null;
        }
        if( "isClosed".equals( name ) ) {
            return closed;
        }
        if( closed ) {
            throw new SQLException( "The result set is closed.", "HY010" );
        }
        try {
            switch( name ) {
                case "next":
                    return next();
                case "previous":
                    leaveInsertRow();
                    if( state == AFTER ) {
                        return move( 581, 1, false );
                    }
                    return state == ON && row > 1 ? move( 500, row - 1, false ) : beforeFirst();
                case "first":
                    leaveInsertRow();
                    return move( 500, 1, true );
                case "last":
                    leaveInsertRow();
                    return move( 577, 0, true );
                case "absolute":
                    leaveInsertRow();
                    int to = (Integer)a[0];
                    return to == 0 ? beforeFirst() : move( 500, to, to > 0 );
                case "relative":
                    leaveInsertRow();
                    if( state != ON ) {
                        throw new SQLException( "No current row.", "24000" );
                    }
                    int target = row + (Integer)a[0];
                    return target <= 0 ? beforeFirst() : move( 500, target, true );
                case "beforeFirst":
                    leaveInsertRow();
                    beforeFirst();
                    return null;
                case "afterLast":
                    leaveInsertRow();
                    setAfterLast();
                    return null;
                case "isBeforeFirst":
                    return state == BEFORE && insertRow == null;
                case "isAfterLast":
                    return state == AFTER && insertRow == null;
                case "isFirst":
                    return state == ON && row == 1;
                case "isLast":
                    return isLast();
                case "getRow":
                    return state == ON ? row : 0;
                case "moveToInsertRow":
                    insertRow = new Object[names.length];
                    java.util.Arrays.fill( insertRow, JJRequest.NOT_SET );
                    return null;
                case "moveToCurrentRow":
                    leaveInsertRow();
                    return null;
                case "isOnInsertRow":
                    return insertRow != null;
                case "insertRow":
                    insertRow();
                    return null;
                case "updateRow":
                    updateRow();
                    return null;
                case "deleteRow":
                    deleteRow();
                    return null;
                case "refreshRow":
                    onCurrentRow( 582 );
                    return null;
                case "cancelRowUpdates":
                    updates = null;
                    return null;
                case "rowUpdated":
                case "rowInserted":
                case "rowDeleted":
                    return false;
                case "wasNull":
                    return wasNull;
                case "findColumn":
                    return column( a[0] ) + 1;
                case "getMetaData":
                    return new JJMetaDataHandler( this ).proxy( ResultSetMetaData.class );
                case "getStatement":
                    return statement == null ? null : statement.proxy;
                case "getType":
                    return statement == null ? ResultSet.TYPE_FORWARD_ONLY : statement.type();
                case "getConcurrency":
                    return statement == null ? ResultSet.CONCUR_READ_ONLY : statement.call( "getResultSetConcurrency", a );
                case "getFetchSize":
                    return 0;
                case "setFetchSize":
                case "setFetchDirection":
                    return null;
                case "getFetchDirection":
                    return ResultSet.FETCH_FORWARD;
                case "getWarnings":
                case "clearWarnings":
                    return null;
                default:
                    if( name.startsWith( "update" ) && a.length >= 1 ) {
                        update( name, a );
                        return null;
                    }
                    if( name.startsWith( "get" ) && a.length >= 1 ) {
                        return get( name.substring( 3 ), column( a[0] ), a.length > 1 && a[1] instanceof Class ? (Class<?>)a[1] : null );
                    }
                    throw unsupported( name );
            }
        } catch( IOException e ) {
            throw new SQLException( "Invalid answer of the command server: " + e.getMessage(), "08S01", e );
        }
    }

    private int column( Object col ) throws SQLException {
        if( col instanceof Integer ) {
            int i = (Integer)col;
            if( i < 1 || i > names.length ) {
                throw new SQLException( "Invalid column index: " + i, "07009" );
            }
            return i - 1;
        }
        String name = (String)col;
        for( int i = 0; i < labels.length; i++ ) {
            if( name.equalsIgnoreCase( labels[i] ) ) {
                return i;
            }
        }
        for( int i = 0; i < names.length; i++ ) {
            if( name.equalsIgnoreCase( names[i] ) ) {
                return i;
            }
        }
        throw new SQLException( "Column not found: " + name, "42S22" );
    }

    /**
     * Starts a request on this result set; moves the server's cursor off the insert row first if an insert left it there.
     */
    private JJRequest request() {
        JJRequest req = con.session.request();
        if( serverOnInsertRow ) {
            req.call( idx, 578 );
        }
        return req;
    }

    private JJReply send( JJRequest req ) throws SQLException {
        JJReply reply = con.session.send( req );
        serverOnInsertRow = false;
        return reply;
    }

    private Object[] readRow( JJReply reply ) throws IOException {
        Object[] values = new Object[names.length];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = reply.readValue();
        }
        return values;
    }

    private void leaveInsertRow() {
        insertRow = null;
    }

    private boolean next() throws SQLException, IOException {
        leaveInsertRow();
        updates = null;
        if( restart ) {
            // the cursor went back before the first row: the server starts over (beforeFirst, next)
            JJRequest req = request();
            req.call( idx, 580 );
            req.writeBoolean( true );
            JJReply reply = send( req );
            restart = false;
            ahead.clear();
            serverEnd = false;
            if( reply.readBoolean() ) {
                setRow( 1, readRow( reply ) );
                return true;
            }
            setAfterLast();
            return false;
        }
        if( state == AFTER ) {
            return false;
        }
        if( ahead.isEmpty() && !serverEnd && statement != null && statement.type() != ResultSet.TYPE_FORWARD_ONLY ) {
            // a scrollable result set, whose rows the program may edit: the server's cursor stays on this side's row
            // (one row a request), as the server's own result sets that can't be positioned need
            JJRequest req = request();
            req.call( idx, 580 );
            req.writeBoolean( false );
            JJReply reply = send( req );
            if( reply.readBoolean() ) {
                setRow( row + 1, readRow( reply ) );
                return true;
            }
            setAfterLast();
            return false;
        }
        if( ahead.isEmpty() && !serverEnd ) {
            JJRequest req = request();
            req.call( idx, 579 );
            JJReply reply = send( req );
            for( ;; ) {
                int b = reply.readByte();
                if( b == 1 ) {
                    ahead.add( readRow( reply ) );
                } else {
                    // 0: no more rows; 2: more rows follow on the next request
                    serverEnd = b == 0;
                    break;
                }
            }
        }
        if( ahead.isEmpty() ) {
            state = AFTER;
            current = null;
            return false;
        }
        setRow( row + 1, ahead.poll() );
        return true;
    }

    private void setRow( int number, Object[] values ) {
        state = ON;
        row = number;
        current = values;
        updates = null;
    }

    private boolean beforeFirst() {
        state = BEFORE;
        row = 0;
        current = null;
        updates = null;
        ahead.clear();
        restart = true;
        return false;
    }

    private void setAfterLast() {
        state = AFTER;
        current = null;
        updates = null;
        ahead.clear();
        serverEnd = true;
        restart = false;
    }

    /**
     * Moves the server's cursor and takes the row that it answers: a flag, then the row's number and values.
     * @param fkt 500 absolute, 577 last, 581 previous after afterLast
     * @param arg the row for absolute
     * @param forward true if a miss leaves the cursor after the last row, false if before the first
     */
    private boolean move( int fkt, int arg, boolean forward ) throws SQLException, IOException {
        JJRequest req = request();
        req.call( idx, fkt );
        if( fkt == 500 ) {
            req.writeInt( arg );
        } else if( fkt == 581 ) {
            req.writeBoolean( true );
        }
        JJReply reply = send( req );
        ahead.clear();
        restart = false;
        if( reply.readBoolean() ) {
            int number = reply.readInt();
            setRow( number, readRow( reply ) );
            serverEnd = false;
            return true;
        }
        if( forward ) {
            setAfterLast();
        } else {
            state = BEFORE;
            row = 0;
            current = null;
            serverEnd = false;
        }
        return false;
    }

    private boolean isLast() throws SQLException, IOException {
        if( state != ON || !ahead.isEmpty() ) {
            return false;
        }
        if( serverEnd ) {
            return true;
        }
        JJRequest req = request();
        req.call( idx, 576 );
        return send( req ).readBoolean();
    }

    /**
     * Writes the positioning of the server's cursor on the current row, if reading ahead moved it.
     * @return true if the request holds a positioning whose answer must be read first
     */
    private boolean position( JJRequest req ) throws SQLException {
        if( state != ON ) {
            throw new SQLException( "No current row.", "24000" );
        }
        if( ahead.isEmpty() && !serverEnd && !restart ) {
            return false;
        }
        req.call( idx, 500 );
        req.writeInt( row );
        return true;
    }

    private void afterPosition( JJReply reply, boolean positioned ) throws IOException {
        if( positioned && reply.readBoolean() ) {
            reply.readInt();
            readRow( reply );
        }
        ahead.clear();
        serverEnd = false;
        restart = false;
    }

    private void onCurrentRow( int fkt ) throws SQLException, IOException {
        JJRequest req = request();
        boolean positioned = position( req );
        req.call( idx, fkt );
        JJReply reply = send( req );
        afterPosition( reply, positioned );
        // refreshRow: the flag, the number and the values of the row
        reply.readBoolean();
        setRow( reply.readInt(), readRow( reply ) );
    }

    private void writeUpdates( JJRequest req, Object[] values ) throws SQLException {
        for( Object value : values ) {
            if( value == NULL ) {
                req.writeByte( 23 );
            } else {
                req.writeValue( value, false );
            }
        }
    }

    private void updateRow() throws SQLException, IOException {
        if( insertRow != null ) {
            throw new SQLException( "updateRow on the insert row.", "24000" );
        }
        JJRequest req = request();
        boolean positioned = position( req );
        req.call( idx, 619 );
        Object[] values = updates;
        if( values == null ) {
            values = new Object[names.length];
            java.util.Arrays.fill( values, JJRequest.NOT_SET );
        }
        writeUpdates( req, values );
        JJReply reply = send( req );
        afterPosition( reply, positioned );
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] != JJRequest.NOT_SET ) {
                current[i] = values[i] == NULL ? null : values[i];
            }
        }
        updates = null;
    }

    private void insertRow() throws SQLException {
        if( insertRow == null ) {
            throw new SQLException( "Not on the insert row.", "24000" );
        }
        JJRequest req = request();
        req.call( idx, 572 );
        writeUpdates( req, insertRow );
        send( req );
        serverOnInsertRow = true;
        ahead.clear();
        serverEnd = false;
        restart = false;
    }

    private void deleteRow() throws SQLException, IOException {
        if( insertRow != null ) {
            throw new SQLException( "deleteRow on the insert row.", "24000" );
        }
        JJRequest req = request();
        boolean positioned = position( req );
        req.call( idx, 506 );
        JJReply reply = send( req );
        afterPosition( reply, positioned );
        // the flag, then the row that the server's cursor is on now, with its values if it is on one
        reply.readBoolean();
        int number = reply.readInt();
        if( number > 0 ) {
            setRow( number, readRow( reply ) );
        } else {
            state = BEFORE;
            row = 0;
            current = null;
            updates = null;
        }
    }

    private void update( String name, Object[] a ) throws SQLException, IOException {
        int col = column( a[0] );
        Object value = a.length > 1 ? a[1] : null;
        if( "updateNull".equals( name ) ) {
            value = NULL;
        } else if( value instanceof InputStream ) {
            value = ((InputStream)value).readAllBytes();
        } else if( value instanceof Reader ) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while( (n = ((Reader)value).read( buf )) > 0 ) {
                sb.append( buf, 0, n );
            }
            value = sb.toString();
        }
        if( insertRow != null ) {
            insertRow[col] = value;
            return;
        }
        if( state != ON ) {
            throw new SQLException( "No current row.", "24000" );
        }
        if( updates == null ) {
            updates = new Object[names.length];
            java.util.Arrays.fill( updates, JJRequest.NOT_SET );
        }
        updates[col] = value;
    }

    /** @return the value of a column of the current row or insert row, with the pending updates */
    private Object value( int col ) throws SQLException, IOException {
        Object v;
        if( insertRow != null ) {
            v = insertRow[col] == JJRequest.NOT_SET ? null : insertRow[col];
        } else if( state != ON ) {
            throw new SQLException( "No current row.", "24000" );
        } else if( updates != null && updates[col] != JJRequest.NOT_SET ) {
            v = updates[col];
        } else {
            v = current[col];
            if( v instanceof JJLob ) {
                v = current[col] = fetch( (JJLob)v );
            }
        }
        if( v == NULL ) {
            v = null;
        }
        wasNull = v == null;
        return v;
    }

    private Object fetch( JJLob lob ) throws SQLException, IOException {
        JJRequest req = con.session.request();
        req.call( lob.idx, lob.clob ? 1001 : 1000 );
        req.writeLong( 1 );
        req.writeInt( (int)lob.length );
        JJReply reply = con.session.send( req );
        return lob.clob ? reply.readString() : reply.readBytes();
    }

    /**
     * Reads a column as a type.
     * @param type the name of the getter without "get", e.g. "Int"
     * @param col the column, from 0
     * @param cls the class for getObject(column, class)
     */
    private Object get( String type, int col, Class<?> cls ) throws SQLException, IOException {
        Object v = value( col );
        if( cls != null ) {
            type = cls == Integer.class ? "Int" : cls.getSimpleName();
        }
        switch( type ) {
            case "Object":
                return v;
            case "String":
            case "NString":
                return v == null ? null : v instanceof byte[] ? new String( (byte[])v, StandardCharsets.UTF_8 ) : v.toString();
            case "Int":
            case "Integer":
                return v == null ? 0 : number( v ).intValue();
            case "Long":
                return v == null ? 0L : number( v ).longValue();
            case "Short":
                return v == null ? (short)0 : number( v ).shortValue();
            case "Byte":
                return v == null ? (byte)0 : number( v ).byteValue();
            case "Double":
                return v == null ? 0d : number( v ).doubleValue();
            case "Float":
                return v == null ? 0f : number( v ).floatValue();
            case "BigDecimal":
                return v == null ? null : v instanceof BigDecimal ? v : new BigDecimal( v.toString().trim() );
            case "Boolean":
                if( v == null ) {
                    return false;
                }
                if( v instanceof Boolean ) {
                    return v;
                }
                if( v instanceof String ) {
                    String s = ((String)v).trim();
                    return s.equalsIgnoreCase( "true" ) || (!s.equalsIgnoreCase( "false" ) && !s.isEmpty() && new BigDecimal( s ).signum() != 0);
                }
                return number( v ).doubleValue() != 0;
            case "Timestamp":
                return v == null || v instanceof Timestamp ? v
                                : v instanceof java.util.Date ? new Timestamp( ((java.util.Date)v).getTime() ) : Timestamp.valueOf( v.toString().trim() );
            case "Date":
                return v == null || v instanceof Date ? v
                                : v instanceof java.util.Date ? new Date( ((java.util.Date)v).getTime() ) : Date.valueOf( v.toString().trim() );
            case "Time":
                return v == null || v instanceof Time ? v
                                : v instanceof java.util.Date ? new Time( ((java.util.Date)v).getTime() ) : Time.valueOf( v.toString().trim() );
            case "Bytes":
                return v == null || v instanceof byte[] ? v : v.toString().getBytes( StandardCharsets.UTF_8 );
            case "BinaryStream":
            case "AsciiStream":
                return v == null ? null : new ByteArrayInputStream( (byte[])get( "Bytes", col, null ) );
            case "CharacterStream":
            case "NCharacterStream":
                return v == null ? null : new StringReader( (String)get( "String", col, null ) );
            default:
                throw unsupported( "get" + type );
        }
    }

    private static Number number( Object v ) throws SQLException {
        if( v instanceof Number ) {
            return (Number)v;
        }
        if( v instanceof Boolean ) {
            return (Boolean)v ? 1 : 0;
        }
        if( v instanceof java.util.Date ) {
            return ((java.util.Date)v).getTime();
        }
        try {
            return new BigDecimal( v.toString().trim() );
        } catch( NumberFormatException e ) {
            throw new SQLException( "Not a number: " + v, "22018" );
        }
    }

    private void close() throws SQLException {
        if( closed ) {
            return;
        }
        closed = true;
        if( statement != null ) {
            statement.resultClosed( this );
        }
        if( !con.isClosed() ) {
            JJRequest req = con.session.request();
            writeClose( req );
            con.session.send( req );
        }
    }
}
