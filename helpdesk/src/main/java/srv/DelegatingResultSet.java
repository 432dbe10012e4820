package srv;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set that hands every call on to the result set that it wraps; subclasses change what they read. The calls
 * by column name go through {@link #findColumn(String)}, so a subclass changes the reads by column index only.
 */
public class DelegatingResultSet extends AbstractResultSet {

    /** the wrapped result set */
    protected final ResultSet rs;

    /**
     * @param rs the result set to wrap
     */
    public DelegatingResultSet( ResultSet rs ) {
        this.rs = rs;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        return rs.getString( columnIndex );
    }

    @Override
    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public void close() throws SQLException {
        rs.close();
    }

    @Override
    public boolean wasNull() throws SQLException {
        return rs.wasNull();
    }

    @Override
    public boolean getBoolean( int arg0 ) throws SQLException {
        return rs.getBoolean( arg0 );
    }

    @Override
    public byte getByte( int arg0 ) throws SQLException {
        return rs.getByte( arg0 );
    }

    @Override
    public short getShort( int arg0 ) throws SQLException {
        return rs.getShort( arg0 );
    }

    @Override
    public int getInt( int arg0 ) throws SQLException {
        return rs.getInt( arg0 );
    }

    @Override
    public long getLong( int arg0 ) throws SQLException {
        return rs.getLong( arg0 );
    }

    @Override
    public float getFloat( int arg0 ) throws SQLException {
        return rs.getFloat( arg0 );
    }

    @Override
    public double getDouble( int arg0 ) throws SQLException {
        return rs.getDouble( arg0 );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( int arg0, int arg1 ) throws SQLException {
        return rs.getBigDecimal( arg0, arg1 );
    }

    @Override
    public byte[] getBytes( int arg0 ) throws SQLException {
        return rs.getBytes( arg0 );
    }

    @Override
    public java.sql.Date getDate( int arg0 ) throws SQLException {
        return rs.getDate( arg0 );
    }

    @Override
    public java.sql.Time getTime( int arg0 ) throws SQLException {
        return rs.getTime( arg0 );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int arg0 ) throws SQLException {
        return rs.getTimestamp( arg0 );
    }

    @Override
    public java.io.InputStream getAsciiStream( int arg0 ) throws SQLException {
        return rs.getAsciiStream( arg0 );
    }

    @Override
    public java.io.InputStream getUnicodeStream( int arg0 ) throws SQLException {
        return rs.getUnicodeStream( arg0 );
    }

    @Override
    public java.io.InputStream getBinaryStream( int arg0 ) throws SQLException {
        return rs.getBinaryStream( arg0 );
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        return rs.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }

    @Override
    public String getCursorName() throws SQLException {
        return rs.getCursorName();
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return rs.getMetaData();
    }

    @Override
    public Object getObject( int arg0 ) throws SQLException {
        return rs.getObject( arg0 );
    }

    @Override
    public int findColumn( String arg0 ) throws SQLException {
        return rs.findColumn( arg0 );
    }

    @Override
    public java.io.Reader getCharacterStream( int arg0 ) throws SQLException {
        return rs.getCharacterStream( arg0 );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( int arg0 ) throws SQLException {
        return rs.getBigDecimal( arg0 );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return rs.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return rs.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return rs.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return rs.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {
        rs.afterLast();
    }

    @Override
    public boolean first() throws SQLException {
        return rs.first();
    }

    @Override
    public boolean last() throws SQLException {
        return rs.last();
    }

    @Override
    public int getRow() throws SQLException {
        return rs.getRow();
    }

    @Override
    public boolean absolute( int arg0 ) throws SQLException {
        return rs.absolute( arg0 );
    }

    @Override
    public boolean relative( int arg0 ) throws SQLException {
        return rs.relative( arg0 );
    }

    @Override
    public boolean previous() throws SQLException {
        return rs.previous();
    }

    @Override
    public void setFetchDirection( int arg0 ) throws SQLException {
        rs.setFetchDirection( arg0 );
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }

    @Override
    public void setFetchSize( int arg0 ) throws SQLException {
        rs.setFetchSize( arg0 );
    }

    @Override
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }

    @Override
    public int getType() throws SQLException {
        return rs.getType();
    }

    @Override
    public int getConcurrency() throws SQLException {
        return rs.getConcurrency();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return rs.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return rs.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return rs.rowDeleted();
    }

    @Override
    public void updateNull( int arg0 ) throws SQLException {
        rs.updateNull( arg0 );
    }

    @Override
    public void updateBoolean( int arg0, boolean arg1 ) throws SQLException {
        rs.updateBoolean( arg0, arg1 );
    }

    @Override
    public void updateByte( int arg0, byte arg1 ) throws SQLException {
        rs.updateByte( arg0, arg1 );
    }

    @Override
    public void updateShort( int arg0, short arg1 ) throws SQLException {
        rs.updateShort( arg0, arg1 );
    }

    @Override
    public void updateInt( int arg0, int arg1 ) throws SQLException {
        rs.updateInt( arg0, arg1 );
    }

    @Override
    public void updateLong( int arg0, long arg1 ) throws SQLException {
        rs.updateLong( arg0, arg1 );
    }

    @Override
    public void updateFloat( int arg0, float arg1 ) throws SQLException {
        rs.updateFloat( arg0, arg1 );
    }

    @Override
    public void updateDouble( int arg0, double arg1 ) throws SQLException {
        rs.updateDouble( arg0, arg1 );
    }

    @Override
    public void updateBigDecimal( int arg0, java.math.BigDecimal arg1 ) throws SQLException {
        rs.updateBigDecimal( arg0, arg1 );
    }

    @Override
    public void updateString( int arg0, String arg1 ) throws SQLException {
        rs.updateString( arg0, arg1 );
    }

    @Override
    public void updateBytes( int arg0, byte[] arg1 ) throws SQLException {
        rs.updateBytes( arg0, arg1 );
    }

    @Override
    public void updateDate( int arg0, java.sql.Date arg1 ) throws SQLException {
        rs.updateDate( arg0, arg1 );
    }

    @Override
    public void updateTime( int arg0, java.sql.Time arg1 ) throws SQLException {
        rs.updateTime( arg0, arg1 );
    }

    @Override
    public void updateTimestamp( int arg0, java.sql.Timestamp arg1 ) throws SQLException {
        rs.updateTimestamp( arg0, arg1 );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        rs.updateAsciiStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1, int arg2 ) throws SQLException {
        rs.updateBinaryStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1, int arg2 ) throws SQLException {
        rs.updateCharacterStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateObject( int arg0, Object arg1, int arg2 ) throws SQLException {
        rs.updateObject( arg0, arg1, arg2 );
    }

    @Override
    public void updateObject( int arg0, Object arg1 ) throws SQLException {
        rs.updateObject( arg0, arg1 );
    }

    @Override
    public void insertRow() throws SQLException {
        rs.insertRow();
    }

    @Override
    public void updateRow() throws SQLException {
        rs.updateRow();
    }

    @Override
    public void deleteRow() throws SQLException {
        rs.deleteRow();
    }

    @Override
    public void refreshRow() throws SQLException {
        rs.refreshRow();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        rs.cancelRowUpdates();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        rs.moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public java.sql.Statement getStatement() throws SQLException {
        return rs.getStatement();
    }

    @Override
    public Object getObject( int arg0, java.util.Map<String, Class<?>> arg1 ) throws SQLException {
        return rs.getObject( arg0, arg1 );
    }

    @Override
    public java.sql.Ref getRef( int arg0 ) throws SQLException {
        return rs.getRef( arg0 );
    }

    @Override
    public java.sql.Blob getBlob( int arg0 ) throws SQLException {
        return rs.getBlob( arg0 );
    }

    @Override
    public java.sql.Clob getClob( int arg0 ) throws SQLException {
        return rs.getClob( arg0 );
    }

    @Override
    public java.sql.Array getArray( int arg0 ) throws SQLException {
        return rs.getArray( arg0 );
    }

    @Override
    public java.sql.Date getDate( int arg0, java.util.Calendar arg1 ) throws SQLException {
        return rs.getDate( arg0, arg1 );
    }

    @Override
    public java.sql.Time getTime( int arg0, java.util.Calendar arg1 ) throws SQLException {
        return rs.getTime( arg0, arg1 );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int arg0, java.util.Calendar arg1 ) throws SQLException {
        return rs.getTimestamp( arg0, arg1 );
    }

    @Override
    public java.net.URL getURL( int arg0 ) throws SQLException {
        return rs.getURL( arg0 );
    }

    @Override
    public void updateRef( int arg0, java.sql.Ref arg1 ) throws SQLException {
        rs.updateRef( arg0, arg1 );
    }

    @Override
    public void updateBlob( int arg0, java.sql.Blob arg1 ) throws SQLException {
        rs.updateBlob( arg0, arg1 );
    }

    @Override
    public void updateClob( int arg0, java.sql.Clob arg1 ) throws SQLException {
        rs.updateClob( arg0, arg1 );
    }

    @Override
    public void updateArray( int arg0, java.sql.Array arg1 ) throws SQLException {
        rs.updateArray( arg0, arg1 );
    }

    @Override
    public java.sql.RowId getRowId( int arg0 ) throws SQLException {
        return rs.getRowId( arg0 );
    }

    @Override
    public void updateRowId( int arg0, java.sql.RowId arg1 ) throws SQLException {
        rs.updateRowId( arg0, arg1 );
    }

    @Override
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }

    @Override
    public void updateNString( int arg0, String arg1 ) throws SQLException {
        rs.updateNString( arg0, arg1 );
    }

    @Override
    public void updateNClob( int arg0, java.sql.NClob arg1 ) throws SQLException {
        rs.updateNClob( arg0, arg1 );
    }

    @Override
    public java.sql.NClob getNClob( int arg0 ) throws SQLException {
        return rs.getNClob( arg0 );
    }

    @Override
    public java.sql.SQLXML getSQLXML( int arg0 ) throws SQLException {
        return rs.getSQLXML( arg0 );
    }

    @Override
    public void updateSQLXML( int arg0, java.sql.SQLXML arg1 ) throws SQLException {
        rs.updateSQLXML( arg0, arg1 );
    }

    @Override
    public String getNString( int arg0 ) throws SQLException {
        return rs.getNString( arg0 );
    }

    @Override
    public java.io.Reader getNCharacterStream( int arg0 ) throws SQLException {
        return rs.getNCharacterStream( arg0 );
    }

    @Override
    public void updateNCharacterStream( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        rs.updateNCharacterStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        rs.updateAsciiStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        rs.updateBinaryStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        rs.updateCharacterStream( arg0, arg1, arg2 );
    }

    @Override
    public void updateBlob( int arg0, java.io.InputStream arg1, long arg2 ) throws SQLException {
        rs.updateBlob( arg0, arg1, arg2 );
    }

    @Override
    public void updateClob( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        rs.updateClob( arg0, arg1, arg2 );
    }

    @Override
    public void updateNClob( int arg0, java.io.Reader arg1, long arg2 ) throws SQLException {
        rs.updateNClob( arg0, arg1, arg2 );
    }

    @Override
    public void updateNCharacterStream( int arg0, java.io.Reader arg1 ) throws SQLException {
        rs.updateNCharacterStream( arg0, arg1 );
    }

    @Override
    public void updateAsciiStream( int arg0, java.io.InputStream arg1 ) throws SQLException {
        rs.updateAsciiStream( arg0, arg1 );
    }

    @Override
    public void updateBinaryStream( int arg0, java.io.InputStream arg1 ) throws SQLException {
        rs.updateBinaryStream( arg0, arg1 );
    }

    @Override
    public void updateCharacterStream( int arg0, java.io.Reader arg1 ) throws SQLException {
        rs.updateCharacterStream( arg0, arg1 );
    }

    @Override
    public void updateBlob( int arg0, java.io.InputStream arg1 ) throws SQLException {
        rs.updateBlob( arg0, arg1 );
    }

    @Override
    public void updateClob( int arg0, java.io.Reader arg1 ) throws SQLException {
        rs.updateClob( arg0, arg1 );
    }

    @Override
    public void updateNClob( int arg0, java.io.Reader arg1 ) throws SQLException {
        rs.updateNClob( arg0, arg1 );
    }

    @Override
    public <T> T getObject( int arg0, Class<T> arg1 ) throws SQLException {
        return rs.getObject( arg0, arg1 );
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        return iface.isInstance( this ) ? iface.cast( this ) : rs.unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        return iface.isInstance( this ) || rs.isWrapperFor( iface );
    }
}
