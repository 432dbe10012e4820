package srv;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Base of the server's own result sets, which hold their rows in memory. A subclass supplies {@link #next()},
 * {@link #getObject(int)} and {@link #getMetaData()}; the typed getters convert the objects, the getters and updaters
 * by column name go through {@link #findColumn(String)}. Everything else is not supported.
 */
public abstract class AbstractResultSet implements ResultSet {

    private boolean wasNull;

    @Override
    public boolean next() throws SQLException {
        throw new SQLFeatureNotSupportedException( "next" );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException( "getMetaData" );
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        ResultSetMetaData meta = getMetaData();
        for( int i = 1; i <= meta.getColumnCount(); i++ ) {
            if( columnLabel.equalsIgnoreCase( meta.getColumnLabel( i ) ) || columnLabel.equalsIgnoreCase( meta.getColumnName( i ) ) ) {
                return i;
            }
        }
        throw new SQLException( "Column not found: " + columnLabel );
    }

    /**
     * @param columnIndex the column
     * @return its value, noted for {@link #wasNull()}
     * @throws SQLException if there is no such column
     */
    private Object value( int columnIndex ) throws SQLException {
        Object value = getObject( columnIndex );
        wasNull = value == null;
        return value;
    }

    private Number number( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value == null ) {
            return null;
        }
        if( value instanceof Number ) {
            return (Number)value;
        }
        if( value instanceof Boolean ) {
            return Integer.valueOf( ((Boolean)value).booleanValue() ? 1 : 0 );
        }
        try {
            return new BigDecimal( value.toString().trim() );
        } catch( NumberFormatException e ) {
            throw new SQLException( "Not a number: " + value );
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.intValue();
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.longValue();
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.shortValue();
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.byteValue();
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.floatValue();
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        return n == null ? null : n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal( n.toString() );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue();
        }
        if( value instanceof Number ) {
            return ((Number)value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase( value.toString().trim() ) || "1".equals( value.toString().trim() ));
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value == null || value instanceof Timestamp ) {
            return (Timestamp)value;
        }
        if( value instanceof java.util.Date ) {
            return new Timestamp( ((java.util.Date)value).getTime() );
        }
        if( value instanceof Number ) {
            return new Timestamp( ((Number)value).longValue() );
        }
        return Timestamp.valueOf( value.toString().trim() );
    }

    @Override
    public java.sql.Date getDate( int columnIndex ) throws SQLException {
        Timestamp time = getTimestamp( columnIndex );
        return time == null ? null : new java.sql.Date( time.getTime() );
    }

    @Override
    public java.sql.Time getTime( int columnIndex ) throws SQLException {
        Timestamp time = getTimestamp( columnIndex );
        return time == null ? null : new java.sql.Time( time.getTime() );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value == null || value instanceof byte[] ) {
            return (byte[])value;
        }
        return value.toString().getBytes( java.nio.charset.StandardCharsets.UTF_8 );
    }

    @Override
    public void close() throws SQLException {
        // nothing to release
    }

    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        // no warnings
    }

    @Override
    public void setFetchSize( int rows ) throws SQLException {
        // all rows are in memory
    }

    @Override
    public int getFetchSize() throws SQLException {
        return 0;
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException {
        if( direction != FETCH_FORWARD ) {
            throw new SQLFeatureNotSupportedException( "setFetchDirection" );
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public Statement getStatement() throws SQLException {
        return null;
    }

    @Override
    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        throw new SQLException( "Not a wrapper for " + iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        return iface.isInstance( this );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( int arg0, int arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getBigDecimal" );
    }

    @Override
    public java.io.InputStream getAsciiStream( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getAsciiStream" );
    }

    @Override
    public java.io.InputStream getUnicodeStream( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getUnicodeStream" );
    }

    @Override
    public java.io.InputStream getBinaryStream( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getBinaryStream" );
    }

    @Override
    public String getString( String arg0 ) throws SQLException {
        return getString( findColumn( arg0 ) );
    }

    @Override
    public boolean getBoolean( String arg0 ) throws SQLException {
        return getBoolean( findColumn( arg0 ) );
    }

    @Override
    public byte getByte( String arg0 ) throws SQLException {
        return getByte( findColumn( arg0 ) );
    }

    @Override
    public short getShort( String arg0 ) throws SQLException {
        return getShort( findColumn( arg0 ) );
    }

    @Override
    public int getInt( String arg0 ) throws SQLException {
        return getInt( findColumn( arg0 ) );
    }

    @Override
    public long getLong( String arg0 ) throws SQLException {
        return getLong( findColumn( arg0 ) );
    }

    @Override
    public float getFloat( String arg0 ) throws SQLException {
        return getFloat( findColumn( arg0 ) );
    }

    @Override
    public double getDouble( String arg0 ) throws SQLException {
        return getDouble( findColumn( arg0 ) );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( String arg0, int arg1 ) throws SQLException {
        return getBigDecimal( findColumn( arg0 ), arg1 );
    }

    @Override
    public byte[] getBytes( String arg0 ) throws SQLException {
        return getBytes( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Date getDate( String arg0 ) throws SQLException {
        return getDate( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Time getTime( String arg0 ) throws SQLException {
        return getTime( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Timestamp getTimestamp( String arg0 ) throws SQLException {
        return getTimestamp( findColumn( arg0 ) );
    }

    @Override
    public java.io.InputStream getAsciiStream( String arg0 ) throws SQLException {
        return getAsciiStream( findColumn( arg0 ) );
    }

    @Override
    public java.io.InputStream getUnicodeStream( String arg0 ) throws SQLException {
        return getUnicodeStream( findColumn( arg0 ) );
    }

    @Override
    public java.io.InputStream getBinaryStream( String arg0 ) throws SQLException {
        return getBinaryStream( findColumn( arg0 ) );
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException( "getCursorName" );
    }

    @Override
    public Object getObject( String arg0 ) throws SQLException {
        return getObject( findColumn( arg0 ) );
    }

    @Override
    public java.io.Reader getCharacterStream( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getCharacterStream" );
    }

    @Override
    public java.io.Reader getCharacterStream( String arg0 ) throws SQLException {
        return getCharacterStream( findColumn( arg0 ) );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( String arg0 ) throws SQLException {
        return getBigDecimal( findColumn( arg0 ) );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException( "isBeforeFirst" );
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException( "isAfterLast" );
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException( "isFirst" );
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException( "isLast" );
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException( "beforeFirst" );
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException( "afterLast" );
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException( "first" );
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException( "last" );
    }

    @Override
    public int getRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "getRow" );
    }

    @Override
    public boolean absolute( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "absolute" );
    }

    @Override
    public boolean relative( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "relative" );
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException( "previous" );
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException( "rowUpdated" );
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException( "rowInserted" );
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException( "rowDeleted" );
    }

    @Override
    public void updateNull( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNull" );
    }

    @Override
    public void updateBoolean( int arg0, boolean arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBoolean" );
    }

    @Override
    public void updateByte( int arg0, byte arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateByte" );
    }

    @Override
    public void updateShort( int arg0, short arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateShort" );
    }

    @Override
    public void updateInt( int arg0, int arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateInt" );
    }

    @Override
    public void updateLong( int arg0, long arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateLong" );
    }

    @Override
    public void updateFloat( int arg0, float arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateFloat" );
    }

    @Override
    public void updateDouble( int arg0, double arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateDouble" );
    }

    @Override
    public void updateBigDecimal( int arg0, java.math.BigDecimal arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBigDecimal" );
    }

    @Override
    public void updateString( int arg0, String arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateString" );
    }

    @Override
    public void updateBytes( int arg0, byte[] arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBytes" );
    }

    @Override
    public void updateDate( int arg0, java.sql.Date arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateDate" );
    }

    @Override
    public void updateTime( int arg0, java.sql.Time arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateTime" );
    }

    @Override
    public void updateTimestamp( int arg0, java.sql.Timestamp arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateTimestamp" );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1, int arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateObject( int arg0, Object arg1, int arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateObject" );
    }

    @Override
    public void updateObject( int arg0, Object arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateObject" );
    }

    @Override
    public void updateNull( String arg0 ) throws SQLException {
        updateNull( findColumn( arg0 ) );
    }

    @Override
    public void updateBoolean( String arg0, boolean arg1 ) throws SQLException {
        updateBoolean( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateByte( String arg0, byte arg1 ) throws SQLException {
        updateByte( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateShort( String arg0, short arg1 ) throws SQLException {
        updateShort( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateInt( String arg0, int arg1 ) throws SQLException {
        updateInt( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateLong( String arg0, long arg1 ) throws SQLException {
        updateLong( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateFloat( String arg0, float arg1 ) throws SQLException {
        updateFloat( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateDouble( String arg0, double arg1 ) throws SQLException {
        updateDouble( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateBigDecimal( String arg0, java.math.BigDecimal arg1 ) throws SQLException {
        updateBigDecimal( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateString( String arg0, String arg1 ) throws SQLException {
        updateString( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateBytes( String arg0, byte[] arg1 ) throws SQLException {
        updateBytes( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateDate( String arg0, java.sql.Date arg1 ) throws SQLException {
        updateDate( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateTime( String arg0, java.sql.Time arg1 ) throws SQLException {
        updateTime( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateTimestamp( String arg0, java.sql.Timestamp arg1 ) throws SQLException {
        updateTimestamp( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateAsciiStream( String arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        updateAsciiStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateBinaryStream( String arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        updateBinaryStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateCharacterStream( String arg0, java.io.Reader arg1, int arg2 ) throws SQLException {
        updateCharacterStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateObject( String arg0, Object arg1, int arg2 ) throws SQLException {
        updateObject( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateObject( String arg0, Object arg1 ) throws SQLException {
        updateObject( findColumn( arg0 ), arg1 );
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "insertRow" );
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateRow" );
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "deleteRow" );
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "refreshRow" );
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException( "cancelRowUpdates" );
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "moveToInsertRow" );
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException( "moveToCurrentRow" );
    }

    @Override
    public Object getObject( int arg0, java.util.Map<String, Class<?>> arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    @Override
    public java.sql.Ref getRef( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getRef" );
    }

    @Override
    public java.sql.Blob getBlob( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getBlob" );
    }

    @Override
    public java.sql.Clob getClob( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getClob" );
    }

    @Override
    public java.sql.Array getArray( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getArray" );
    }

    @Override
    public Object getObject( String arg0, java.util.Map<String, Class<?>> arg1 ) throws SQLException {
        return getObject( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.sql.Ref getRef( String arg0 ) throws SQLException {
        return getRef( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Blob getBlob( String arg0 ) throws SQLException {
        return getBlob( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Clob getClob( String arg0 ) throws SQLException {
        return getClob( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Array getArray( String arg0 ) throws SQLException {
        return getArray( findColumn( arg0 ) );
    }

    @Override
    public java.sql.Date getDate( int arg0, java.util.Calendar arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getDate" );
    }

    @Override
    public java.sql.Date getDate( String arg0, java.util.Calendar arg1 ) throws SQLException {
        return getDate( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.sql.Time getTime( int arg0, java.util.Calendar arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getTime" );
    }

    @Override
    public java.sql.Time getTime( String arg0, java.util.Calendar arg1 ) throws SQLException {
        return getTime( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int arg0, java.util.Calendar arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getTimestamp" );
    }

    @Override
    public java.sql.Timestamp getTimestamp( String arg0, java.util.Calendar arg1 ) throws SQLException {
        return getTimestamp( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.net.URL getURL( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getURL" );
    }

    @Override
    public java.net.URL getURL( String arg0 ) throws SQLException {
        return getURL( findColumn( arg0 ) );
    }

    @Override
    public void updateRef( int arg0, java.sql.Ref arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateRef" );
    }

    @Override
    public void updateRef( String arg0, java.sql.Ref arg1 ) throws SQLException {
        updateRef( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateBlob( int arg0, java.sql.Blob arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String arg0, java.sql.Blob arg1 ) throws SQLException {
        updateBlob( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateClob( int arg0, java.sql.Clob arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String arg0, java.sql.Clob arg1 ) throws SQLException {
        updateClob( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateArray( int arg0, java.sql.Array arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateArray" );
    }

    @Override
    public void updateArray( String arg0, java.sql.Array arg1 ) throws SQLException {
        updateArray( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.sql.RowId getRowId( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getRowId" );
    }

    @Override
    public java.sql.RowId getRowId( String arg0 ) throws SQLException {
        return getRowId( findColumn( arg0 ) );
    }

    @Override
    public void updateRowId( int arg0, java.sql.RowId arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateRowId" );
    }

    @Override
    public void updateRowId( String arg0, java.sql.RowId arg1 ) throws SQLException {
        updateRowId( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateNString( int arg0, String arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNString" );
    }

    @Override
    public void updateNString( String arg0, String arg1 ) throws SQLException {
        updateNString( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateNClob( int arg0, java.sql.NClob arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String arg0, java.sql.NClob arg1 ) throws SQLException {
        updateNClob( findColumn( arg0 ), arg1 );
    }

    @Override
    public java.sql.NClob getNClob( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getNClob" );
    }

    @Override
    public java.sql.NClob getNClob( String arg0 ) throws SQLException {
        return getNClob( findColumn( arg0 ) );
    }

    @Override
    public java.sql.SQLXML getSQLXML( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getSQLXML" );
    }

    @Override
    public java.sql.SQLXML getSQLXML( String arg0 ) throws SQLException {
        return getSQLXML( findColumn( arg0 ) );
    }

    @Override
    public void updateSQLXML( int arg0, java.sql.SQLXML arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateSQLXML" );
    }

    @Override
    public void updateSQLXML( String arg0, java.sql.SQLXML arg1 ) throws SQLException {
        updateSQLXML( findColumn( arg0 ), arg1 );
    }

    @Override
    public String getNString( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getNString" );
    }

    @Override
    public String getNString( String arg0 ) throws SQLException {
        return getNString( findColumn( arg0 ) );
    }

    @Override
    public java.io.Reader getNCharacterStream( int arg0 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getNCharacterStream" );
    }

    @Override
    public java.io.Reader getNCharacterStream( String arg0 ) throws SQLException {
        return getNCharacterStream( findColumn( arg0 ) );
    }

    @Override
    public void updateNCharacterStream( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNCharacterStream" );
    }

    @Override
    public void updateNCharacterStream( String arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        updateNCharacterStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateAsciiStream( String arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        updateAsciiStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateBinaryStream( String arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        updateBinaryStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateCharacterStream( String arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        updateCharacterStream( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateBlob( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        updateBlob( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateClob( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        updateClob( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateNClob( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        updateNClob( findColumn( arg0 ), arg1, arg2 );
    }

    @Override
    public void updateNCharacterStream( int arg0, java.io.Reader arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNCharacterStream" );
    }

    @Override
    public void updateNCharacterStream( String arg0, java.io.Reader arg1 ) throws SQLException {
        updateNCharacterStream( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateAsciiStream( String arg0, java.io.InputStream arg1 ) throws SQLException {
        updateAsciiStream( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateBinaryStream( String arg0, java.io.InputStream arg1 ) throws SQLException {
        updateBinaryStream( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateCharacterStream( String arg0, java.io.Reader arg1 ) throws SQLException {
        updateCharacterStream( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateBlob( int arg0, java.io.InputStream arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String arg0, java.io.InputStream arg1 ) throws SQLException {
        updateBlob( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateClob( int arg0, java.io.Reader arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String arg0, java.io.Reader arg1 ) throws SQLException {
        updateClob( findColumn( arg0 ), arg1 );
    }

    @Override
    public void updateNClob( int arg0, java.io.Reader arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String arg0, java.io.Reader arg1 ) throws SQLException {
        updateNClob( findColumn( arg0 ), arg1 );
    }

    @Override
    public <T> T getObject( int arg0, Class<T> arg1 ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    @Override
    public <T> T getObject( String arg0, Class<T> arg1 ) throws SQLException {
        return getObject( findColumn( arg0 ), arg1 );
    }
}
