/*
 * Wraps one JDBC result set and forwards each call to it, so the wrapper keeps no cursor, row,
 * warning or closed state of its own: moving, closing, reading and updating all act on the wrapped
 * set. A subclass changes what is read by overriding getters that take a column index. findColumn
 * maps a label to the wrapped set's index, so a read by label meets the same index overrides.
 * Metadata, statement, type and holdability come from the wrapped set, while unwrap and
 * isWrapperFor check the wrapper before they ask the wrapped set.
 */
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
        // The reference is kept as given, with no null check, so a null result set fails with a
        // NullPointerException on the first forwarded call, not here.
        this.rs = rs;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        // getString is the usual override point for a subclass that rewrites text values; a
        // subclass that overrides it still reads the current row of the wrapped set, because the
        // wrapper has no row of its own.
        return rs.getString( columnIndex );
    }

    @Override
    public boolean next() throws SQLException {
        // The wrapper has no cursor, so each getter, overridden or not, reads the row that this
        // call moves the wrapped set onto; a subclass that skips rows must do so by calling next
        // on the wrapped set repeatedly.
        return rs.next();
    }

    @Override
    public void close() throws SQLException {
        // Closing the wrapper closes the wrapped set too; later calls reach a closed set, which
        // under JDBC answers with an SQLException.
        rs.close();
    }

    @Override
    public boolean wasNull() throws SQLException {
        // This reports on the last read of the wrapped set. A subclass getter that returns its own
        // value without reading the wrapped set leaves this answering for the previous read, for
        // example true after a null column 2 even though the subclass then returned a value for
        // column 3.
        return rs.wasNull();
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException {
        return rs.getBoolean( columnIndex );
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException {
        return rs.getByte( columnIndex );
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException {
        return rs.getShort( columnIndex );
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException {
        return rs.getInt( columnIndex );
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException {
        return rs.getLong( columnIndex );
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException {
        return rs.getFloat( columnIndex );
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException {
        return rs.getDouble( columnIndex );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
        // The deprecated scale form is forwarded as it is, so the rounding is whatever the wrapped
        // driver applies.
        return rs.getBigDecimal( columnIndex, scale );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException {
        return rs.getBytes( columnIndex );
    }

    @Override
    public java.sql.Date getDate( int columnIndex ) throws SQLException {
        return rs.getDate( columnIndex );
    }

    @Override
    public java.sql.Time getTime( int columnIndex ) throws SQLException {
        return rs.getTime( columnIndex );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int columnIndex ) throws SQLException {
        return rs.getTimestamp( columnIndex );
    }

    @Override
    public java.io.InputStream getAsciiStream( int columnIndex ) throws SQLException {
        return rs.getAsciiStream( columnIndex );
    }

    @Override
    public java.io.InputStream getUnicodeStream( int columnIndex ) throws SQLException {
        // Deprecated in JDBC; forwarded so a caller of the old API still gets the wrapped driver's
        // stream.
        return rs.getUnicodeStream( columnIndex );
    }

    @Override
    public java.io.InputStream getBinaryStream( int columnIndex ) throws SQLException {
        return rs.getBinaryStream( columnIndex );
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        // Warnings are those of the wrapped set; the wrapper adds none.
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
        // Column names, count and types come from the wrapped set, so a subclass that changes a
        // column's values keeps the declared type of the original column; a subclass that returns
        // another kind of value must also override this for callers that read the types.
        return rs.getMetaData();
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        return rs.getObject( columnIndex );
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        // Labels are resolved by the wrapped set, so index 2 here is column 2 there; a read by
        // label such as getString("Text") therefore reaches the same index override as
        // getString(2).
        return rs.findColumn( columnLabel );
    }

    @Override
    public java.io.Reader getCharacterStream( int columnIndex ) throws SQLException {
        return rs.getCharacterStream( columnIndex );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
        return rs.getBigDecimal( columnIndex );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // The position questions from here to previous work only as far as the wrapped set's type
        // allows; on a forward-only set the drivers may refuse them with an SQLException.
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
        // Moves the wrapped cursor; after this, next starts again at the first row of the wrapped
        // set.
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
    public boolean absolute( int row ) throws SQLException {
        // Row numbers are those of the wrapped set, including its negative counting from the end,
        // for example absolute(-1) for the last row.
        return rs.absolute( row );
    }

    @Override
    public boolean relative( int rows ) throws SQLException {
        return rs.relative( rows );
    }

    @Override
    public boolean previous() throws SQLException {
        return rs.previous();
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException {
        // Fetch hints go to the wrapped set, which may ignore them.
        rs.setFetchDirection( direction );
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }

    @Override
    public void setFetchSize( int rows ) throws SQLException {
        rs.setFetchSize( rows );
    }

    @Override
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }

    @Override
    public int getType() throws SQLException {
        // The type is that of the wrapped set, so a caller that tests for scrolling support sees
        // what the wrapped set allows.
        return rs.getType();
    }

    /**
     * Likewise the concurrency: the update methods below work only where this reports an updatable
     * set.
     */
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
    public void updateNull( int columnIndex ) throws SQLException {
        // Every update method writes to the wrapped set directly and bypasses any read change of a
        // subclass, so a value read through an override and written back unchanged can differ from
        // what the column held.
        rs.updateNull( columnIndex );
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
        rs.updateBoolean( columnIndex, x );
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException {
        rs.updateByte( columnIndex, x );
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException {
        rs.updateShort( columnIndex, x );
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException {
        rs.updateInt( columnIndex, x );
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException {
        rs.updateLong( columnIndex, x );
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException {
        rs.updateFloat( columnIndex, x );
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException {
        rs.updateDouble( columnIndex, x );
    }

    @Override
    public void updateBigDecimal( int columnIndex, java.math.BigDecimal x ) throws SQLException {
        rs.updateBigDecimal( columnIndex, x );
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException {
        rs.updateString( columnIndex, x );
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
        rs.updateBytes( columnIndex, x );
    }

    @Override
    public void updateDate( int columnIndex, java.sql.Date x ) throws SQLException {
        rs.updateDate( columnIndex, x );
    }

    @Override
    public void updateTime( int columnIndex, java.sql.Time x ) throws SQLException {
        rs.updateTime( columnIndex, x );
    }

    @Override
    public void updateTimestamp( int columnIndex, java.sql.Timestamp x ) throws SQLException {
        rs.updateTimestamp( columnIndex, x );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x, int length ) throws SQLException {
        rs.updateAsciiStream( columnIndex, x, length );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x, int length ) throws SQLException {
        rs.updateBinaryStream( columnIndex, x, length );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x, int length ) throws SQLException {
        rs.updateCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
        rs.updateObject( columnIndex, x, scaleOrLength );
    }

    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException {
        rs.updateObject( columnIndex, x );
    }

    @Override
    public void insertRow() throws SQLException {
        // Inserts the row built on the wrapped set's insert row; the wrapper keeps no copy of the
        // values.
        rs.insertRow();
    }

    @Override
    public void updateRow() throws SQLException {
        // Commits the pending column updates of the current row in the wrapped set.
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
        // Switches the wrapped set to its insert row; getters called there read the insert row,
        // also through subclass overrides.
        rs.moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public java.sql.Statement getStatement() throws SQLException {
        // The statement is the one that produced the wrapped set; the wrapper was not made by a
        // statement and reports none of its own.
        return rs.getStatement();
    }

    @Override
    public Object getObject( int columnIndex, java.util.Map<String, Class<?>> map ) throws SQLException {
        // The type map goes to the wrapped driver unchanged.
        return rs.getObject( columnIndex, map );
    }

    @Override
    public java.sql.Ref getRef( int columnIndex ) throws SQLException {
        return rs.getRef( columnIndex );
    }

    @Override
    public java.sql.Blob getBlob( int columnIndex ) throws SQLException {
        return rs.getBlob( columnIndex );
    }

    @Override
    public java.sql.Clob getClob( int columnIndex ) throws SQLException {
        return rs.getClob( columnIndex );
    }

    @Override
    public java.sql.Array getArray( int columnIndex ) throws SQLException {
        return rs.getArray( columnIndex );
    }

    @Override
    public java.sql.Date getDate( int columnIndex, java.util.Calendar cal ) throws SQLException {
        return rs.getDate( columnIndex, cal );
    }

    @Override
    public java.sql.Time getTime( int columnIndex, java.util.Calendar cal ) throws SQLException {
        return rs.getTime( columnIndex, cal );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int columnIndex, java.util.Calendar cal ) throws SQLException {
        return rs.getTimestamp( columnIndex, cal );
    }

    @Override
    public java.net.URL getURL( int columnIndex ) throws SQLException {
        return rs.getURL( columnIndex );
    }

    @Override
    public void updateRef( int columnIndex, java.sql.Ref x ) throws SQLException {
        rs.updateRef( columnIndex, x );
    }

    @Override
    public void updateBlob( int columnIndex, java.sql.Blob x ) throws SQLException {
        rs.updateBlob( columnIndex, x );
    }

    @Override
    public void updateClob( int columnIndex, java.sql.Clob x ) throws SQLException {
        rs.updateClob( columnIndex, x );
    }

    @Override
    public void updateArray( int columnIndex, java.sql.Array x ) throws SQLException {
        rs.updateArray( columnIndex, x );
    }

    @Override
    public java.sql.RowId getRowId( int columnIndex ) throws SQLException {
        // Row ids are those of the wrapped driver; one that does not support them throws here.
        return rs.getRowId( columnIndex );
    }

    @Override
    public void updateRowId( int columnIndex, java.sql.RowId x ) throws SQLException {
        rs.updateRowId( columnIndex, x );
    }

    @Override
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Answers for the wrapped set, which is the only state that closing changes.
        return rs.isClosed();
    }

    @Override
    public void updateNString( int columnIndex, String nString ) throws SQLException {
        rs.updateNString( columnIndex, nString );
    }

    @Override
    public void updateNClob( int columnIndex, java.sql.NClob nClob ) throws SQLException {
        rs.updateNClob( columnIndex, nClob );
    }

    @Override
    public java.sql.NClob getNClob( int columnIndex ) throws SQLException {
        return rs.getNClob( columnIndex );
    }

    @Override
    public java.sql.SQLXML getSQLXML( int columnIndex ) throws SQLException {
        return rs.getSQLXML( columnIndex );
    }

    @Override
    public void updateSQLXML( int columnIndex, java.sql.SQLXML xmlObject ) throws SQLException {
        rs.updateSQLXML( columnIndex, xmlObject );
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException {
        return rs.getNString( columnIndex );
    }

    @Override
    public java.io.Reader getNCharacterStream( int columnIndex ) throws SQLException {
        return rs.getNCharacterStream( columnIndex );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, java.io.Reader x, long length ) throws SQLException {
        rs.updateNCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x, long length ) throws SQLException {
        rs.updateAsciiStream( columnIndex, x, length );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x, long length ) throws SQLException {
        rs.updateBinaryStream( columnIndex, x, length );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x, long length ) throws SQLException {
        rs.updateCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateBlob( int columnIndex, java.io.InputStream inputStream, long length ) throws SQLException {
        rs.updateBlob( columnIndex, inputStream, length );
    }

    @Override
    public void updateClob( int columnIndex, java.io.Reader reader, long length ) throws SQLException {
        rs.updateClob( columnIndex, reader, length );
    }

    @Override
    public void updateNClob( int columnIndex, java.io.Reader reader, long length ) throws SQLException {
        rs.updateNClob( columnIndex, reader, length );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, java.io.Reader x ) throws SQLException {
        rs.updateNCharacterStream( columnIndex, x );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x ) throws SQLException {
        rs.updateAsciiStream( columnIndex, x );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x ) throws SQLException {
        rs.updateBinaryStream( columnIndex, x );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x ) throws SQLException {
        rs.updateCharacterStream( columnIndex, x );
    }

    @Override
    public void updateBlob( int columnIndex, java.io.InputStream inputStream ) throws SQLException {
        rs.updateBlob( columnIndex, inputStream );
    }

    @Override
    public void updateClob( int columnIndex, java.io.Reader reader ) throws SQLException {
        rs.updateClob( columnIndex, reader );
    }

    @Override
    public void updateNClob( int columnIndex, java.io.Reader reader ) throws SQLException {
        rs.updateNClob( columnIndex, reader );
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException {
        // The conversion to the asked class is done by the wrapped driver, so a subclass that
        // overrides getString does not change what this returns for String.class.
        return rs.getObject( columnIndex, type );
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // The wrapper is tested first, so unwrap(ResultSet.class) or
        // unwrap(DelegatingResultSet.class) returns this wrapper and never the wrapped set; only
        // an interface the wrapper lacks is looked up in the wrapped set, which throws an
        // SQLException if it cannot supply it.
        return iface.isInstance( this ) ? iface.cast( this ) : rs.unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        // Mirrors unwrap: true whenever unwrap with the same class would return a value without
        // throwing, that is when the wrapper is an instance of the class or the wrapped set
        // reports itself a wrapper for it.
        return iface.isInstance( this ) || rs.isWrapperFor( iface );
    }
}
