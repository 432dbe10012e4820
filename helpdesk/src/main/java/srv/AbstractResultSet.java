/*
 * Provides a forward-only, read-only JDBC ResultSet base. Each typed getter fetches the raw column
 * object through the private value helper, which records nullness for wasNull, and then converts
 * it. Numbers go through number, which accepts Number, Boolean and numeric text; dates and times
 * go through getTimestamp. Methods that take a column label first resolve it to a 1-based index
 * with findColumn, which scans the metadata, and then call the index overload, so a subclass that
 * overrides next, getObject(int) and getMetaData makes both access styles work. Cursor moves other
 * than next, updates, streams, large objects and calendar-aware getters throw
 * SQLFeatureNotSupportedException, while close, warnings and fetch settings are accepted without
 * effect.
 */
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

    /**
     * Holds the nullness of the column read most recently through the private value helper. It is
     * false until the first such read and is left unchanged by getObject and by the refused
     * getters, so wasNull answers only for the last converting getter call.
     */
    private boolean wasNull;

    /**
     * Every other cursor method in this class throws, so an override of this method is the only
     * way to advance over rows.
     */
    @Override
    public boolean next() throws SQLException {
        throw new SQLFeatureNotSupportedException( "next" );
    }

    /**
     * Serves as the single source of column values for every converting getter here. The subclass
     * returns the raw object of the current row for a 1-based index, and every converter treats a
     * null return as SQL NULL.
     */
    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    /**
     * findColumn needs this, so with this default every by-name getter and updater fails here
     * before reaching its index overload.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException( "getMetaData" );
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        // The scan is linear in the column count and runs again on each by-name call, so reading a
        // label inside a row loop costs one metadata scan per value read.
        ResultSetMetaData meta = getMetaData();
        for( int i = 1; i <= meta.getColumnCount(); i++ ) {
            // The column matches on either its label or its name, ignoring case, and the lowest
            // index wins: with columns ID and Name, the label name returns 2, and if two columns
            // share a label the first is returned. A null columnLabel fails here with
            // NullPointerException rather than SQLException.
            if( columnLabel.equalsIgnoreCase( meta.getColumnLabel( i ) ) || columnLabel.equalsIgnoreCase( meta.getColumnName( i ) ) ) {
                return i;
            }
        }
        // This is reached when nothing matched, including a result with zero columns, so an
        // unknown label never falls through to some index.
        throw new SQLException( "Column not found: " + columnLabel );
    }

    /**
     * @param columnIndex the column
     * @return its value, noted for {@link #wasNull()}
     * @throws SQLException if there is no such column
     */
    private Object value( int columnIndex ) throws SQLException {
        Object value = getObject( columnIndex );
        // The flag is set on every call, so a non-null read after a null one clears it. It is
        // written before any conversion, so even when number or getTimestamp later throws, wasNull
        // already reflects this column.
        wasNull = value == null;
        return value;
    }

    /**
     * Reduces a column to a Number for the numeric getters and returns null for SQL NULL, so each
     * caller picks its own null value: 0 for primitives, null for getBigDecimal.
     */
    private Number number( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value == null ) {
            return null;
        }
        if( value instanceof Number ) {
            // A Number passes through unchanged, so narrowing happens in the caller: a Long of
            // 3000000000 read with getInt gives -1294967296, and an Integer 300 read with getByte
            // gives 44.
            return (Number)value;
        }
        if( value instanceof Boolean ) {
            // Booleans map to 1 and 0, so getInt on true gives 1 and getDouble on false gives 0.0.
            return Integer.valueOf( ((Boolean)value).booleanValue() ? 1 : 0 );
        }
        try {
            // Any other object is parsed from its trimmed text, so " 42 " gives 42, "4.75" gives 4
            // through getInt, and "1E3" gives 1000. BigDecimal keeps the parsed value exact until
            // the caller narrows it.
            return new BigDecimal( value.toString().trim() );
        } catch( NumberFormatException e ) {
            // Text that BigDecimal cannot parse, such as "abc", becomes a SQLException that quotes
            // the untrimmed value.
            throw new SQLException( "Not a number: " + value );
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Call this after the getter it refers to and before the next one, because each converting
        // getter overwrites the flag.
        return wasNull;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        // Any non-null object is rendered with toString, so a BigDecimal parsed from "1E3" comes
        // back as "1E+3" and a Boolean comes back as "true" or "false".
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // SQL NULL reads as 0 here, so a caller that must tell NULL from a stored zero has to
        // check wasNull afterwards.
        return n == null ? 0 : n.intValue();
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // longValue on a BigDecimal keeps every digit of text such as "9007199254740993", which a
        // path through double would round.
        return n == null ? 0 : n.longValue();
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // Narrowing keeps only the low 16 bits: 70000 becomes 4464.
        return n == null ? 0 : n.shortValue();
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // Only the low 8 bits remain: 255 becomes -1 and 128 becomes -128.
        return n == null ? 0 : n.byteValue();
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // floatValue can round large values: an Integer 16777217 comes back as 16777216.0.
        return n == null ? 0 : n.floatValue();
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // Fractional text keeps its fraction here, unlike getInt: "4.75" gives 4.75.
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
        Number n = number( columnIndex );
        // Numbers that are not BigDecimal are rebuilt from their decimal text rather than their
        // binary value, so a Double 0.1 yields exactly 0.1 and an Integer 7 yields 7 with scale 0.
        return n == null ? null : n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal( n.toString() );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue();
        }
        if( value instanceof Number ) {
            // Nonzero counts as true only after intValue truncates, so 0.5 and 0.9 read as false
            // while 2 and -1 read as true.
            return ((Number)value).intValue() != 0;
        }
        // Text is true only for "true" in any case or exactly "1", each after trimming. "yes",
        // "1.0" and "t" read as false, and SQL NULL reads as false with wasNull set.
        return value != null && ("true".equalsIgnoreCase( value.toString().trim() ) || "1".equals( value.toString().trim() ));
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        // The Timestamp test comes before the java.util.Date test because Timestamp is itself a
        // java.util.Date. Going through getTime first would keep only milliseconds and drop any
        // finer nanoseconds.
        if( value == null || value instanceof Timestamp ) {
            return (Timestamp)value;
        }
        if( value instanceof java.util.Date ) {
            // This branch covers java.util.Date and its java.sql.Date and java.sql.Time
            // subclasses, keeping their millisecond instant.
            return new Timestamp( ((java.util.Date)value).getTime() );
        }
        if( value instanceof Number ) {
            // Numbers are taken as milliseconds since the epoch and truncated by longValue, so
            // 1500 and 1500.9 both give an instant 1.5 seconds after the epoch; the text "1500"
            // goes the text route and fails.
            return new Timestamp( ((Number)value).longValue() );
        }
        // The branch depends on whether the trimmed text contains a space. Without one, it must
        // match the hyphenated year-month-day form of java.sql.Date.valueOf, and the day start is
        // midnight in the JVM default time zone, so an ISO form with a T separator fails. With a
        // space, it must match the date, space, hours:minutes:seconds and optional fraction form
        // of Timestamp.valueOf.
        String text = value.toString().trim();
        try {
            // a text with a date alone is that day's start
            return text.indexOf( ' ' ) < 0 ? new Timestamp( java.sql.Date.valueOf( text ).getTime() ) : Timestamp.valueOf( text );
        } catch( IllegalArgumentException e ) {
            // Both valueOf calls report bad text with IllegalArgumentException, which is wrapped
            // as the cause so the parse detail survives.
            throw new SQLException( "Not a date: " + value, e );
        }
    }

    @Override
    public java.sql.Date getDate( int columnIndex ) throws SQLException {
        Timestamp time = getTimestamp( columnIndex );
        // The result copies the millisecond instant rather than truncating to midnight, so any
        // time of day stays inside the Date. A NULL column stays null, with wasNull set by
        // getTimestamp.
        return time == null ? null : new java.sql.Date( time.getTime() );
    }

    @Override
    public java.sql.Time getTime( int columnIndex ) throws SQLException {
        Timestamp time = getTimestamp( columnIndex );
        // Any text or number that getTimestamp accepts works here too. The date part of the
        // instant remains inside the Time object even though its text shows only the time.
        return time == null ? null : new java.sql.Time( time.getTime() );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException {
        Object value = value( columnIndex );
        if( value == null || value instanceof byte[] ) {
            // The array from getObject is returned as is, without a copy.
            return (byte[])value;
        }
        // Other values are encoded from their text in UTF-8, so an Integer 12 gives two bytes and
        // a single é also gives two bytes.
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
        // No warnings are collected, so this returns null on every call and clearWarnings has
        // nothing to clear.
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
        // Only FETCH_FORWARD is accepted, matching getType; FETCH_REVERSE and FETCH_UNKNOWN throw.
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
        // No Statement object owns these results, so callers reaching back through getStatement
        // get null.
        return null;
    }

    @Override
    public int getHoldability() throws SQLException {
        // close does nothing here, so no commit can end access to the rows.
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // Only the object itself is offered. A request for ResultSet, for this class or for any
        // type the subclass implements succeeds, and anything else throws. isWrapperFor returns
        // true for exactly the types for which this succeeds.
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
    public java.math.BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
        // This scale-taking overload is refused, although the scale-free getBigDecimal works; a
        // caller needing a scale can call setScale on that result.
        throw new SQLFeatureNotSupportedException( "getBigDecimal" );
    }

    @Override
    public java.io.InputStream getAsciiStream( int columnIndex ) throws SQLException {
        // The stream getters are refused; text and binary content is read through getString or
        // getBytes instead.
        throw new SQLFeatureNotSupportedException( "getAsciiStream" );
    }

    @Override
    public java.io.InputStream getUnicodeStream( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getUnicodeStream" );
    }

    @Override
    public java.io.InputStream getBinaryStream( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getBinaryStream" );
    }

    @Override
    public String getString( String columnLabel ) throws SQLException {
        // Each by-name getter resolves the label with findColumn and then calls the index
        // overload. An unknown label therefore fails with Column not found before the index
        // overload runs, and a subclass that overrides only the index form changes both forms.
        return getString( findColumn( columnLabel ) );
    }

    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException {
        return getBoolean( findColumn( columnLabel ) );
    }

    @Override
    public byte getByte( String columnLabel ) throws SQLException {
        return getByte( findColumn( columnLabel ) );
    }

    @Override
    public short getShort( String columnLabel ) throws SQLException {
        return getShort( findColumn( columnLabel ) );
    }

    @Override
    public int getInt( String columnLabel ) throws SQLException {
        return getInt( findColumn( columnLabel ) );
    }

    @Override
    public long getLong( String columnLabel ) throws SQLException {
        return getLong( findColumn( columnLabel ) );
    }

    @Override
    public float getFloat( String columnLabel ) throws SQLException {
        return getFloat( findColumn( columnLabel ) );
    }

    @Override
    public double getDouble( String columnLabel ) throws SQLException {
        return getDouble( findColumn( columnLabel ) );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
        // The column is resolved first, so an unknown label reports Column not found while a known
        // one reaches the refused scale overload.
        return getBigDecimal( findColumn( columnLabel ), scale );
    }

    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException {
        return getBytes( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Date getDate( String columnLabel ) throws SQLException {
        return getDate( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Time getTime( String columnLabel ) throws SQLException {
        return getTime( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Timestamp getTimestamp( String columnLabel ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ) );
    }

    @Override
    public java.io.InputStream getAsciiStream( String columnLabel ) throws SQLException {
        return getAsciiStream( findColumn( columnLabel ) );
    }

    @Override
    public java.io.InputStream getUnicodeStream( String columnLabel ) throws SQLException {
        return getUnicodeStream( findColumn( columnLabel ) );
    }

    @Override
    public java.io.InputStream getBinaryStream( String columnLabel ) throws SQLException {
        return getBinaryStream( findColumn( columnLabel ) );
    }

    @Override
    public String getCursorName() throws SQLException {
        // Named cursors for positioned updates are not offered, in line with the read-only
        // concurrency reported by getConcurrency.
        throw new SQLFeatureNotSupportedException( "getCursorName" );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException {
        // Unlike the converting by-name getters, this one goes straight to getObject(int), so it
        // does not update wasNull.
        return getObject( findColumn( columnLabel ) );
    }

    @Override
    public java.io.Reader getCharacterStream( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getCharacterStream" );
    }

    @Override
    public java.io.Reader getCharacterStream( String columnLabel ) throws SQLException {
        return getCharacterStream( findColumn( columnLabel ) );
    }

    @Override
    public java.math.BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
        return getBigDecimal( findColumn( columnLabel ) );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Cursor inspection and movement other than next all throw, consistent with
        // TYPE_FORWARD_ONLY, and getRow refuses as well, so a caller has to count rows itself.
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
    public boolean absolute( int row ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "absolute" );
    }

    @Override
    public boolean relative( int rows ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "relative" );
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException( "previous" );
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row change detection is refused; with read-only concurrency, no row can be changed
        // through this object.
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
    public void updateNull( int columnIndex ) throws SQLException {
        // Every updater in index form throws, matching CONCUR_READ_ONLY from getConcurrency.
        throw new SQLFeatureNotSupportedException( "updateNull" );
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBoolean" );
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateByte" );
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateShort" );
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateInt" );
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateLong" );
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateFloat" );
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateDouble" );
    }

    @Override
    public void updateBigDecimal( int columnIndex, java.math.BigDecimal x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBigDecimal" );
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateString" );
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBytes" );
    }

    @Override
    public void updateDate( int columnIndex, java.sql.Date x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateDate" );
    }

    @Override
    public void updateTime( int columnIndex, java.sql.Time x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateTime" );
    }

    @Override
    public void updateTimestamp( int columnIndex, java.sql.Timestamp x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateTimestamp" );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x, int length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x, int length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x, int length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateObject" );
    }

    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateObject" );
    }

    @Override
    public void updateNull( String columnLabel ) throws SQLException {
        // The by-name updaters still look up the column before reaching the refusing index form,
        // so an unknown label yields Column not found rather than the unsupported-feature error.
        updateNull( findColumn( columnLabel ) );
    }

    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
        updateBoolean( findColumn( columnLabel ), x );
    }

    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException {
        updateByte( findColumn( columnLabel ), x );
    }

    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException {
        updateShort( findColumn( columnLabel ), x );
    }

    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException {
        updateInt( findColumn( columnLabel ), x );
    }

    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException {
        updateLong( findColumn( columnLabel ), x );
    }

    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException {
        updateFloat( findColumn( columnLabel ), x );
    }

    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException {
        updateDouble( findColumn( columnLabel ), x );
    }

    @Override
    public void updateBigDecimal( String columnLabel, java.math.BigDecimal x ) throws SQLException {
        updateBigDecimal( findColumn( columnLabel ), x );
    }

    @Override
    public void updateString( String columnLabel, String x ) throws SQLException {
        updateString( findColumn( columnLabel ), x );
    }

    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
        updateBytes( findColumn( columnLabel ), x );
    }

    @Override
    public void updateDate( String columnLabel, java.sql.Date x ) throws SQLException {
        updateDate( findColumn( columnLabel ), x );
    }

    @Override
    public void updateTime( String columnLabel, java.sql.Time x ) throws SQLException {
        updateTime( findColumn( columnLabel ), x );
    }

    @Override
    public void updateTimestamp( String columnLabel, java.sql.Timestamp x ) throws SQLException {
        updateTimestamp( findColumn( columnLabel ), x );
    }

    @Override
    public void updateAsciiStream( String columnLabel, java.io.InputStream x, int length ) throws SQLException {
        updateAsciiStream( findColumn( columnLabel ), x, length );
    }

    @Override
    public void updateBinaryStream( String columnLabel, java.io.InputStream x, int length ) throws SQLException {
        updateBinaryStream( findColumn( columnLabel ), x, length );
    }

    @Override
    public void updateCharacterStream( String columnLabel, java.io.Reader reader, int length ) throws SQLException {
        updateCharacterStream( findColumn( columnLabel ), reader, length );
    }

    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
        updateObject( findColumn( columnLabel ), x, scaleOrLength );
    }

    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException {
        updateObject( findColumn( columnLabel ), x );
    }

    @Override
    public void insertRow() throws SQLException {
        // Row-level writes and the insert row are refused too, so no sequence of update calls
        // leads to a stored change.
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
    public Object getObject( int columnIndex, java.util.Map<String, Class<?>> map ) throws SQLException {
        // Type-map lookups are refused; getObject(int) returns whatever object the subclass holds,
        // with no user-defined type mapping.
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    @Override
    public java.sql.Ref getRef( int columnIndex ) throws SQLException {
        // Ref, Blob, Clob and Array wrappers are refused; content held in a column is reached
        // through getObject, getString or getBytes.
        throw new SQLFeatureNotSupportedException( "getRef" );
    }

    @Override
    public java.sql.Blob getBlob( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getBlob" );
    }

    @Override
    public java.sql.Clob getClob( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getClob" );
    }

    @Override
    public java.sql.Array getArray( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getArray" );
    }

    @Override
    public Object getObject( String columnLabel, java.util.Map<String, Class<?>> map ) throws SQLException {
        return getObject( findColumn( columnLabel ), map );
    }

    @Override
    public java.sql.Ref getRef( String columnLabel ) throws SQLException {
        return getRef( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Blob getBlob( String columnLabel ) throws SQLException {
        return getBlob( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Clob getClob( String columnLabel ) throws SQLException {
        return getClob( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Array getArray( String columnLabel ) throws SQLException {
        return getArray( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.Date getDate( int columnIndex, java.util.Calendar cal ) throws SQLException {
        // The Calendar overloads are refused even though the plain date getters work. Those
        // getters read date-only text in the JVM default time zone, and no other zone can be
        // supplied.
        throw new SQLFeatureNotSupportedException( "getDate" );
    }

    @Override
    public java.sql.Date getDate( String columnLabel, java.util.Calendar cal ) throws SQLException {
        return getDate( findColumn( columnLabel ), cal );
    }

    @Override
    public java.sql.Time getTime( int columnIndex, java.util.Calendar cal ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getTime" );
    }

    @Override
    public java.sql.Time getTime( String columnLabel, java.util.Calendar cal ) throws SQLException {
        return getTime( findColumn( columnLabel ), cal );
    }

    @Override
    public java.sql.Timestamp getTimestamp( int columnIndex, java.util.Calendar cal ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getTimestamp" );
    }

    @Override
    public java.sql.Timestamp getTimestamp( String columnLabel, java.util.Calendar cal ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ), cal );
    }

    @Override
    public java.net.URL getURL( int columnIndex ) throws SQLException {
        // URL values are refused; a URL stored as text can be read with getString and parsed by
        // the caller.
        throw new SQLFeatureNotSupportedException( "getURL" );
    }

    @Override
    public java.net.URL getURL( String columnLabel ) throws SQLException {
        return getURL( findColumn( columnLabel ) );
    }

    @Override
    public void updateRef( int columnIndex, java.sql.Ref x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateRef" );
    }

    @Override
    public void updateRef( String columnLabel, java.sql.Ref x ) throws SQLException {
        updateRef( findColumn( columnLabel ), x );
    }

    @Override
    public void updateBlob( int columnIndex, java.sql.Blob x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String columnLabel, java.sql.Blob x ) throws SQLException {
        updateBlob( findColumn( columnLabel ), x );
    }

    @Override
    public void updateClob( int columnIndex, java.sql.Clob x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String columnLabel, java.sql.Clob x ) throws SQLException {
        updateClob( findColumn( columnLabel ), x );
    }

    @Override
    public void updateArray( int columnIndex, java.sql.Array x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateArray" );
    }

    @Override
    public void updateArray( String columnLabel, java.sql.Array x ) throws SQLException {
        updateArray( findColumn( columnLabel ), x );
    }

    @Override
    public java.sql.RowId getRowId( int columnIndex ) throws SQLException {
        // Row identifiers are refused; the by-name form resolves the column first, as elsewhere.
        throw new SQLFeatureNotSupportedException( "getRowId" );
    }

    @Override
    public java.sql.RowId getRowId( String columnLabel ) throws SQLException {
        return getRowId( findColumn( columnLabel ) );
    }

    @Override
    public void updateRowId( int columnIndex, java.sql.RowId x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateRowId" );
    }

    @Override
    public void updateRowId( String columnLabel, java.sql.RowId x ) throws SQLException {
        updateRowId( findColumn( columnLabel ), x );
    }

    @Override
    public void updateNString( int columnIndex, String nString ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNString" );
    }

    @Override
    public void updateNString( String columnLabel, String nString ) throws SQLException {
        updateNString( findColumn( columnLabel ), nString );
    }

    @Override
    public void updateNClob( int columnIndex, java.sql.NClob nClob ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String columnLabel, java.sql.NClob nClob ) throws SQLException {
        updateNClob( findColumn( columnLabel ), nClob );
    }

    @Override
    public java.sql.NClob getNClob( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getNClob" );
    }

    @Override
    public java.sql.NClob getNClob( String columnLabel ) throws SQLException {
        return getNClob( findColumn( columnLabel ) );
    }

    @Override
    public java.sql.SQLXML getSQLXML( int columnIndex ) throws SQLException {
        // SQLXML is refused; XML held as text can be read through getString.
        throw new SQLFeatureNotSupportedException( "getSQLXML" );
    }

    @Override
    public java.sql.SQLXML getSQLXML( String columnLabel ) throws SQLException {
        return getSQLXML( findColumn( columnLabel ) );
    }

    @Override
    public void updateSQLXML( int columnIndex, java.sql.SQLXML xmlObject ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateSQLXML" );
    }

    @Override
    public void updateSQLXML( String columnLabel, java.sql.SQLXML xmlObject ) throws SQLException {
        updateSQLXML( findColumn( columnLabel ), xmlObject );
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException {
        // The national-character getters are refused even though getString would read the same
        // object, so a caller using getNString gets an error instead of text.
        throw new SQLFeatureNotSupportedException( "getNString" );
    }

    @Override
    public String getNString( String columnLabel ) throws SQLException {
        return getNString( findColumn( columnLabel ) );
    }

    @Override
    public java.io.Reader getNCharacterStream( int columnIndex ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "getNCharacterStream" );
    }

    @Override
    public java.io.Reader getNCharacterStream( String columnLabel ) throws SQLException {
        return getNCharacterStream( findColumn( columnLabel ) );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, java.io.Reader x, long length ) throws SQLException {
        // The overloads taking a long length throw for every column, like the int-length ones
        // above.
        throw new SQLFeatureNotSupportedException( "updateNCharacterStream" );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, java.io.Reader reader, long length ) throws SQLException {
        updateNCharacterStream( findColumn( columnLabel ), reader, length );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x, long length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x, long length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x, long length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, java.io.InputStream x, long length ) throws SQLException {
        updateAsciiStream( findColumn( columnLabel ), x, length );
    }

    @Override
    public void updateBinaryStream( String columnLabel, java.io.InputStream x, long length ) throws SQLException {
        updateBinaryStream( findColumn( columnLabel ), x, length );
    }

    @Override
    public void updateCharacterStream( String columnLabel, java.io.Reader reader, long length ) throws SQLException {
        updateCharacterStream( findColumn( columnLabel ), reader, length );
    }

    @Override
    public void updateBlob( int columnIndex, java.io.InputStream inputStream, long length ) throws SQLException {
        // Large-object updaters that take a stream or reader are refused in both the length-taking
        // and the length-free forms.
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String columnLabel, java.io.InputStream inputStream, long length ) throws SQLException {
        updateBlob( findColumn( columnLabel ), inputStream, length );
    }

    @Override
    public void updateClob( int columnIndex, java.io.Reader reader, long length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String columnLabel, java.io.Reader reader, long length ) throws SQLException {
        updateClob( findColumn( columnLabel ), reader, length );
    }

    @Override
    public void updateNClob( int columnIndex, java.io.Reader reader, long length ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String columnLabel, java.io.Reader reader, long length ) throws SQLException {
        updateNClob( findColumn( columnLabel ), reader, length );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, java.io.Reader x ) throws SQLException {
        // The length-free stream updaters are refused as well, for every column.
        throw new SQLFeatureNotSupportedException( "updateNCharacterStream" );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, java.io.Reader reader ) throws SQLException {
        updateNCharacterStream( findColumn( columnLabel ), reader );
    }

    @Override
    public void updateAsciiStream( int columnIndex, java.io.InputStream x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateAsciiStream" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, java.io.InputStream x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBinaryStream" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, java.io.Reader x ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateCharacterStream" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, java.io.InputStream x ) throws SQLException {
        updateAsciiStream( findColumn( columnLabel ), x );
    }

    @Override
    public void updateBinaryStream( String columnLabel, java.io.InputStream x ) throws SQLException {
        updateBinaryStream( findColumn( columnLabel ), x );
    }

    @Override
    public void updateCharacterStream( String columnLabel, java.io.Reader reader ) throws SQLException {
        updateCharacterStream( findColumn( columnLabel ), reader );
    }

    @Override
    public void updateBlob( int columnIndex, java.io.InputStream inputStream ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateBlob" );
    }

    @Override
    public void updateBlob( String columnLabel, java.io.InputStream inputStream ) throws SQLException {
        updateBlob( findColumn( columnLabel ), inputStream );
    }

    @Override
    public void updateClob( int columnIndex, java.io.Reader reader ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateClob" );
    }

    @Override
    public void updateClob( String columnLabel, java.io.Reader reader ) throws SQLException {
        updateClob( findColumn( columnLabel ), reader );
    }

    @Override
    public void updateNClob( int columnIndex, java.io.Reader reader ) throws SQLException {
        throw new SQLFeatureNotSupportedException( "updateNClob" );
    }

    @Override
    public void updateNClob( String columnLabel, java.io.Reader reader ) throws SQLException {
        updateNClob( findColumn( columnLabel ), reader );
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException {
        // The typed getObject overload is refused, so callers asking for a target class have to
        // use the specific getters, which do the conversions above.
        throw new SQLFeatureNotSupportedException( "getObject" );
    }

    @Override
    public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException {
        // The label is resolved first, and then the call reaches the refusing index overload, so
        // even a known column ends in SQLFeatureNotSupportedException.
        return getObject( findColumn( columnLabel ), type );
    }
}
