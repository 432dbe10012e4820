/*
 * Gives a server-side command a complete java.sql.CallableStatement whose methods do nothing, so a
 * subclass overrides only the calls its command answers and inherits harmless answers for the
 * rest. The class is concrete, so it has to supply every abstract method of CallableStatement,
 * PreparedStatement, Statement and Wrapper. That is why index-based, name-based and newer stream
 * and key variants all appear. No method body throws: executes report no result and unused
 * arguments are dropped. No call order is required, and close changes nothing, so a call made
 * after close answers as it did before.
 */
package com.inet.jj.srv;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The JavaCommand class is a basic server java-command. It implements the
 * CallableStatement with empty methods and can be extended as a server java-command.
 * <pre>
 * public class MyCommand extends JavaCommand {
 *     ..............
 * }
 * ..............
 * server.addCommand( "mycommand",MyCommand.class.toString() );
 * </pre>
 */

public class JavaCommand implements java.sql.CallableStatement {
	/**
	 * JavaCommand keeps only four statement settings as state: queryTimeout, maxRows, maxFieldSize
	 * and fetchSize. All other setters discard their arguments, and all other getters return null,
	 * 0 or false (getUpdateCount returns -1, meaning no more results), so a subclass overrides each
	 * method its command needs. The four fields start at
	 * 0, which JDBC reads as no limit for timeout, rows and field size, and as no fetch-size hint.
	 */
	private int queryTimeout;
	
	/**
	 * Private like the other three settings, so a subclass reads the limit through getMaxRows;
	 * nothing in this class applies it to any rows.
	 */
	private int maxRows;
	
	/**
	 * Written by setMaxFieldSize and read by getMaxFieldSize; no getter that returns data consults
	 * it.
	 */
	private int maxFieldSize;
	
	/**
	 * setFetchSize stores negative values too, so a subclass that reads getFetchSize has to handle
	 * them itself.
	 */
	private int fetchSize;
	
    /**
     * No parameter set is saved, so a batch built with repeated addBatch calls is lost and
     * executeBatch has nothing to run.
     */
    public void addBatch() throws SQLException {
    }
    
    /**
     * The SQL text is discarded, not queued.
     */
    public void addBatch(java.lang.String sql) throws SQLException {
    }
    
    /**
     * Returns at once; the base class starts no work that could be stopped.
     */
    public void cancel() throws SQLException {
    }
    
    /**
     * With no batch kept, clearing it is a no-op.
     */
    public void clearBatch() throws SQLException {
    }
    
    /**
     * Parameter values are never stored, so none remain to clear.
     */
    public void clearParameters() throws SQLException {
    }
    
    /**
     * getWarnings returns null in any case, so there is no warning chain to reset.
     */
    public void clearWarnings() throws SQLException {
    }
    
    /**
     * Sets no closed flag; isClosed keeps returning false, and the four settings keep their values
     * after this call.
     */
    public void close() throws SQLException {
    }
    
    /**
     * false is the JDBC signal that the first result is not a ResultSet. A subclass that returns
     * rows overrides this together with getResultSet.
     */
    public boolean execute() throws SQLException {
        return false;
    }
    
    /**
     * The SQL argument is ignored, and the answer matches the parameterless execute.
     */
    public boolean execute(java.lang.String sql) throws SQLException {
        return false;
    }
    
    /**
     * Returns null rather than an empty array unless overridden.
     */
    public int[] executeBatch() throws SQLException {
        return null;
    }
    
    /**
     * The base class creates no ResultSet. Both executeQuery variants return null unless
     * overridden.
     */
    public ResultSet executeQuery() throws SQLException {
        return null;
    }
    
    public ResultSet executeQuery(java.lang.String sql) throws SQLException {
        return null;
    }
    
    /**
     * 0 is the JDBC row count for a statement that changed no rows; a subclass overrides this to
     * report a real count.
     */
    public int executeUpdate() throws SQLException {
        return 0;
    }
    
    /**
     * Ignores the SQL text and gives the same 0 as executeUpdate().
     */
    public int executeUpdate(java.lang.String sql) throws SQLException {
        return 0;
    }
    
    /**
     * No index check is made, so parameterIndex 0, a negative number or one past the last
     * parameter all give the same default without an SQLException.
     */
    public Array getArray(int parameterIndex) throws SQLException {
        return null;
    }
    
    public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * The scale argument is ignored along with the index.
     */
    public java.math.BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        return null;
    }
    
    public Blob getBlob(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * Primitive getters cannot return null, so false or 0 stands in for no value, and wasNull
     * still answers false.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return false;
    }
    
    public byte getByte(int parameterIndex) throws SQLException {
        return 0;
    }
    
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return null;
    }
    
    public Clob getClob(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * The base class holds no Connection and returns null.
     */
    public Connection getConnection() throws SQLException {
        return null;
    }
    
    /**
     * Both Date variants return null; the Calendar is never used for any conversion.
     */
    public Date getDate(int parameterIndex) throws SQLException {
        return null;
    }
    
    public Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException {
        return null;
    }
    
    public double getDouble(int parameterIndex) throws SQLException {
        return 0;
    }
    
    /**
     * setFetchDirection discards its argument, so this answer stays 0 whatever a caller sets.
     */
    public int getFetchDirection() throws SQLException {
        return 0;
    }
    
    /**
     * 0 until setFetchSize stores another number; for example, setFetchSize(50) makes this return
     * 50.
     */
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }
    
    public float getFloat(int parameterIndex) throws SQLException {
        return 0;
    }
    
    public int getInt(int parameterIndex) throws SQLException {
        return 0;
    }
    
    public long getLong(int parameterIndex) throws SQLException {
        return 0;
    }
    
    /**
     * Returns the last value given to setMaxFieldSize, or 0 if none was given.
     */
    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }
    
    /**
     * For example, after setMaxRows(100) this returns 100, but no execute method here limits
     * anything to 100 rows.
     */
    public int getMaxRows() throws SQLException {
        return maxRows;
    }
    
    /**
     * No metadata is available unless a subclass supplies it.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }
    
    /**
     * Together with getUpdateCount returning -1, this ends the usual JDBC loop over results at
     * once, because neither another ResultSet nor an update count is reported.
     */
    public boolean getMoreResults() throws SQLException {
        return false;
    }
    
    public Object getObject(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * The type map is ignored as well as the index.
     */
    public Object getObject(int parameterIndex, java.util.Map map) throws SQLException {
        return null;
    }
    
    /**
     * Seconds as stored by setQueryTimeout, 0 by default.
     */
    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }
    
    public Ref getRef(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * Null matches execute returning false, so a caller that checks the execute result first never
     * expects rows here.
     */
    public ResultSet getResultSet() throws SQLException {
        return null;
    }
    
    /**
     * This class has no setter for concurrency, type or holdability, so those three getters return
     * a fixed 0.
     */
    public int getResultSetConcurrency() throws SQLException {
        return 0;
    }
    
    public int getResultSetType() throws SQLException {
        return 0;
    }
    
    public short getShort(int parameterIndex) throws SQLException {
        return 0;
    }
    
    public String getString(int parameterIndex) throws SQLException {
        return null;
    }
    
    public java.sql.Time getTime(int parameterIndex) throws SQLException {
        return null;
    }
    
    /**
     * The Calendar argument is unused, as in the other time getters.
     */
    public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException {
        return null;
    }
    
    public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return null;
    }
    
    public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException {
        return null;
    }
    
    public int getUpdateCount() throws SQLException {
        return -1;
    }
    
    /**
     * No warnings are ever recorded, so the chain is always empty.
     */
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }
    
    /**
     * Out-parameter registration is discarded, so the get methods keep returning their defaults
     * unless overridden.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    }
    
    /**
     * The scale is dropped too; getBigDecimal still returns null afterwards.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    }
    
    /**
     * typeName is not kept anywhere.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    }
    
    /**
     * A subclass that needs a parameter value overrides the matching setter and stores the value
     * itself, because the base class keeps no parameter table.
     */
    public void setArray(int parameterIndex, Array x) throws SQLException {
    }
    
    /**
     * The stream is neither read nor closed here; the caller keeps it and remains responsible for
     * closing it.
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
    }
    
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
    }
    
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
    }
    
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
    }
    
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    }
    
    public void setByte(int parameterIndex, byte x) throws SQLException {
    }
    
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    }
    
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
    }
    
    public void setClob(int parameterIndex, Clob x) throws SQLException {
    }
    
    /**
     * A cursor name has no effect because no ResultSet is ever created.
     */
    public void setCursorName(java.lang.String name) throws SQLException {
    }
    
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
    }
    
    public void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal) throws SQLException {
    }
    
    public void setDouble(int parameterIndex, double x) throws SQLException {
    }
    
    /**
     * The flag is dropped; SQL text passed to execute is ignored anyway.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {
    }
    
    /**
     * The direction is dropped; see getFetchDirection.
     */
    public void setFetchDirection(int direction) throws SQLException {
    }
    
    /**
     * Stored as given, with no range check, and returned by getFetchSize. It has no other effect
     * in this class.
     */
    public void setFetchSize(int rows) throws SQLException {
        this.fetchSize=rows;
    }
    
    public void setFloat(int parameterIndex, float x) throws SQLException {
    }
    
    public void setInt(int parameterIndex, int x) throws SQLException {
    }
    
    public void setLong(int parameterIndex, long x) throws SQLException {
    }
    
    /**
     * Stored as given and returned by getMaxFieldSize. It has no other effect in this class.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        this.maxFieldSize=max;
    }
    
    /**
     * Stored without a range check, so a negative value comes back unchanged from getMaxRows.
     */
    public void setMaxRows(int max) throws SQLException {
        this.maxRows=max;
    }
    
    /**
     * Nothing is recorded, so a parameter set to null cannot be told apart from one that was never
     * set.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
    }
    
    public void setNull(int parameterIndex, int sqlType, java.lang.String typeName) throws SQLException {
    }
    
    /**
     * Every setObject overload ignores the value, the target type and the scale.
     */
    public void setObject(int parameterIndex, java.lang.Object x) throws SQLException {
    }
    
    public void setObject(int parameterIndex, java.lang.Object x, int targetSqlType) throws SQLException {
    }
    
    public void setObject(int parameterIndex, java.lang.Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    }
    
    /**
     * The named-parameter form of setObject, equally a no-op; the other name-based methods follow
     * further down.
     */
    public void setObject(String parameterName, Object x) throws SQLException {
    }
    
    /**
     * Stored as given and returned by getQueryTimeout. Nothing in this class enforces it.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        this.queryTimeout=seconds;
    }
    
    public void setRef(int parameterIndex, Ref x) throws SQLException {
    }
    
    public void setShort(int parameterIndex, short x) throws SQLException {
    }
    
    public void setString(int parameterIndex, java.lang.String x) throws SQLException {
    }
    
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
    }
    
    public void setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal) throws SQLException {
    }
    
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
    }
    
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
    }
    
    /**
     * Like the other stream setters, it leaves the stream unread.
     */
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
    }
    
    /**
     * Always false, in line with getters that never read a real value.
     */
    public boolean wasNull() throws SQLException {
        return false;
    }

    // The methods that later JDBC versions added to the statement interfaces; a command has none of these features.

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    }

    /**
     * Named out-parameters are not recorded, the same as the index-based registerOutParameter.
     */
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    }

    /**
     * No URL values exist, so null is returned for any index.
     */
    public java.net.URL getURL(int parameterIndex) throws SQLException {
        return null;
    }

    /**
     * An unknown or null parameter name raises no error in any of the name-based setters.
     */
    public void setURL(String parameterName, java.net.URL val) throws SQLException {
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
    }

    public void setByte(String parameterName, byte x) throws SQLException {
    }

    public void setShort(String parameterName, short x) throws SQLException {
    }

    public void setInt(String parameterName, int x) throws SQLException {
    }

    public void setLong(String parameterName, long x) throws SQLException {
    }

    public void setFloat(String parameterName, float x) throws SQLException {
    }

    public void setDouble(String parameterName, double x) throws SQLException {
    }

    public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
    }

    public void setString(String parameterName, String x) throws SQLException {
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
    }

    public void setDate(String parameterName, java.sql.Date x) throws SQLException {
    }

    public void setTime(String parameterName, java.sql.Time x) throws SQLException {
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException {
    }

    public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException {
    }

    public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException {
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    }

    /**
     * The name is not looked up, so any name, even null, gives the default for the type.
     */
    public String getString(String parameterName) throws SQLException {
        return null;
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        return false;
    }

    public byte getByte(String parameterName) throws SQLException {
        return 0;
    }

    public short getShort(String parameterName) throws SQLException {
        return 0;
    }

    public int getInt(String parameterName) throws SQLException {
        return 0;
    }

    public long getLong(String parameterName) throws SQLException {
        return 0;
    }

    public float getFloat(String parameterName) throws SQLException {
        return 0;
    }

    public double getDouble(String parameterName) throws SQLException {
        return 0;
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Date getDate(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Time getTime(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException {
        return null;
    }

    public Object getObject(String parameterName) throws SQLException {
        return null;
    }

    public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return null;
    }

    /**
     * Same result as the raw Map variant above; the map is never read.
     */
    public Object getObject(String parameterName, java.util.Map<String, Class<?>> map) throws SQLException {
        return null;
    }

    public java.sql.Ref getRef(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Blob getBlob(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Clob getClob(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Array getArray(String parameterName) throws SQLException {
        return null;
    }

    public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException {
        return null;
    }

    public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws SQLException {
        return null;
    }

    public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException {
        return null;
    }

    public java.net.URL getURL(String parameterName) throws SQLException {
        return null;
    }

    /**
     * Both RowId getters return null, and both setRowId methods discard their value.
     */
    public java.sql.RowId getRowId(int parameterIndex) throws SQLException {
        return null;
    }

    public java.sql.RowId getRowId(String parameterName) throws SQLException {
        return null;
    }

    public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
    }

    /**
     * The national-character setters keep nothing, just like setString.
     */
    public void setNString(String parameterName, String value) throws SQLException {
    }

    public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws SQLException {
    }

    public void setNClob(String parameterName, java.sql.NClob value) throws SQLException {
    }

    /**
     * Readers and input streams with a long length are not consumed, so the declared length is
     * never checked against the data.
     */
    public void setClob(String parameterName, java.io.Reader reader, long length) throws SQLException {
    }

    public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws SQLException {
    }

    public void setNClob(String parameterName, java.io.Reader reader, long length) throws SQLException {
    }

    /**
     * The NClob, SQLXML, NString and character-stream getters that follow all return null.
     */
    public java.sql.NClob getNClob(int parameterIndex) throws SQLException {
        return null;
    }

    public java.sql.NClob getNClob(String parameterName) throws SQLException {
        return null;
    }

    public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws SQLException {
    }

    public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return null;
    }

    public java.sql.SQLXML getSQLXML(String parameterName) throws SQLException {
        return null;
    }

    public String getNString(int parameterIndex) throws SQLException {
        return null;
    }

    public String getNString(String parameterName) throws SQLException {
        return null;
    }

    /**
     * No Reader is handed out, so a caller has nothing to close afterwards.
     */
    public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return null;
    }

    public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
        return null;
    }

    public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
        return null;
    }

    public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
        return null;
    }

    public void setBlob(String parameterName, java.sql.Blob x) throws SQLException {
    }

    public void setClob(String parameterName, java.sql.Clob x) throws SQLException {
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws SQLException {
    }

    /**
     * The length-free stream setters leave the stream unread and open; closing it stays with the
     * caller.
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader) throws SQLException {
    }

    public void setNCharacterStream(String parameterName, java.io.Reader value) throws SQLException {
    }

    public void setClob(String parameterName, java.io.Reader reader) throws SQLException {
    }

    public void setBlob(String parameterName, java.io.InputStream inputStream) throws SQLException {
    }

    public void setNClob(String parameterName, java.io.Reader reader) throws SQLException {
    }

    /**
     * Returns null for any requested type without trying a conversion.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return null;
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return null;
    }

    public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
    }

    /**
     * There is no parameter metadata, so a caller cannot learn the parameter count from the base
     * class.
     */
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        return null;
    }

    /**
     * The index-based setters added in later JDBC versions also discard their value.
     */
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
    }

    public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws SQLException {
    }

    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException {
    }

    public void setClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
    }

    public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws SQLException {
    }

    public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
    }

    /**
     * The SQLXML object is neither read nor freed.
     */
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException {
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException {
    }

    public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws SQLException {
    }

    public void setClob(int parameterIndex, java.io.Reader reader) throws SQLException {
    }

    public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws SQLException {
    }

    public void setNClob(int parameterIndex, java.io.Reader reader) throws SQLException {
    }

    /**
     * The current flag is ignored, because no ResultSet is ever open to keep or close.
     */
    public boolean getMoreResults(int current) throws SQLException {
        return false;
    }

    /**
     * Null even after an executeUpdate that asked for generated keys, because those requests are
     * ignored.
     */
    public java.sql.ResultSet getGeneratedKeys() throws SQLException {
        return null;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return 0;
    }

    /**
     * The column index list is ignored, and so is the name list in the next overload.
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return 0;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return 0;
    }

    /**
     * Like execute(String), these overloads report no ResultSet and ignore the key request.
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return false;
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return false;
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return false;
    }

    /**
     * Fixed at 0; see getResultSetConcurrency.
     */
    public int getResultSetHoldability() throws SQLException {
        return 0;
    }

    /**
     * close sets no flag, so this stays false even after close.
     */
    public boolean isClosed() throws SQLException {
        return false;
    }

    /**
     * The hint is dropped, so isPoolable stays false even after setPoolable(true).
     */
    public void setPoolable(boolean poolable) throws SQLException {
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    /**
     * Not kept; isCloseOnCompletion keeps returning false.
     */
    public void closeOnCompletion() throws SQLException {
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    /**
     * Returns null for any interface, while isWrapperFor answers false, so a caller that checks
     * isWrapperFor first never reaches unwrap.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    /**
     * False for every class, including JavaCommand itself.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
}
