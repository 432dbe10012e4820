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
	
	private int maxRows;
	
	private int maxFieldSize;
	
	private int fetchSize;
	
    public void addBatch() throws SQLException {
    }
    
    public void addBatch(java.lang.String param1) throws SQLException {
    }
    
    public void cancel() throws SQLException {
    }
    
    public void clearBatch() throws SQLException {
    }
    
    public void clearParameters() throws SQLException {
    }
    
    public void clearWarnings() throws SQLException {
    }
    
    public void close() throws SQLException {
    }
    
    /**
     * false is the JDBC signal that the first result is not a ResultSet. A subclass that returns
     * rows overrides this together with getResultSet.
     */
    public boolean execute() throws SQLException {
        return false;
    }
    
    public boolean execute(java.lang.String param1) throws SQLException {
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
    
    public ResultSet executeQuery(java.lang.String param1) throws SQLException {
        return null;
    }
    
    public int executeUpdate() throws SQLException {
        return 0;
    }
    
    public int executeUpdate(java.lang.String param1) throws SQLException {
        return 0;
    }
    
    public Array getArray(int param1) throws SQLException {
        return null;
    }
    
    public java.math.BigDecimal getBigDecimal(int param1) throws SQLException {
        return null;
    }
    
    public java.math.BigDecimal getBigDecimal(int param1, int param2) throws SQLException {
        return null;
    }
    
    public Blob getBlob(int param1) throws SQLException {
        return null;
    }
    
    public boolean getBoolean(int param1) throws SQLException {
        return false;
    }
    
    public byte getByte(int param1) throws SQLException {
        return 0;
    }
    
    public byte[] getBytes(int param1) throws SQLException {
        return null;
    }
    
    public Clob getClob(int param1) throws SQLException {
        return null;
    }
    
    /**
     * The base class holds no Connection and returns null.
     */
    public Connection getConnection() throws SQLException {
        return null;
    }
    
    public Date getDate(int param1) throws SQLException {
        return null;
    }
    
    public Date getDate(int param1, java.util.Calendar param2) throws SQLException {
        return null;
    }
    
    public double getDouble(int param1) throws SQLException {
        return 0;
    }
    
    public int getFetchDirection() throws SQLException {
        return 0;
    }
    
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }
    
    public float getFloat(int param1) throws SQLException {
        return 0;
    }
    
    public int getInt(int param1) throws SQLException {
        return 0;
    }
    
    public long getLong(int param1) throws SQLException {
        return 0;
    }
    
    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }
    
    public int getMaxRows() throws SQLException {
        return maxRows;
    }
    
    /**
     * No metadata is available unless a subclass supplies it.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }
    
    public boolean getMoreResults() throws SQLException {
        return false;
    }
    
    public Object getObject(int param1) throws SQLException {
        return null;
    }
    
    public Object getObject(int param1, java.util.Map param2) throws SQLException {
        return null;
    }
    
    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }
    
    public Ref getRef(int param1) throws SQLException {
        return null;
    }
    
    public ResultSet getResultSet() throws SQLException {
        return null;
    }
    
    public int getResultSetConcurrency() throws SQLException {
        return 0;
    }
    
    public int getResultSetType() throws SQLException {
        return 0;
    }
    
    public short getShort(int param1) throws SQLException {
        return 0;
    }
    
    public String getString(int param1) throws SQLException {
        return null;
    }
    
    public java.sql.Time getTime(int param1) throws SQLException {
        return null;
    }
    
    public java.sql.Time getTime(int param1, java.util.Calendar param2) throws SQLException {
        return null;
    }
    
    public java.sql.Timestamp getTimestamp(int param1) throws SQLException {
        return null;
    }
    
    public java.sql.Timestamp getTimestamp(int param1, java.util.Calendar param2) throws SQLException {
        return null;
    }
    
    public int getUpdateCount() throws SQLException {
        return -1;
    }
    
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }
    
    /**
     * Out-parameter registration is discarded, so the get methods keep returning their defaults
     * unless overridden.
     */
    public void registerOutParameter(int param1, int param2) throws SQLException {
    }
    
    public void registerOutParameter(int param1, int param2, int param3) throws SQLException {
    }
    
    public void registerOutParameter(int param1, int param2, String param3) throws SQLException {
    }
    
    public void setArray(int param1, Array param2) throws SQLException {
    }
    
    public void setAsciiStream(int param1, java.io.InputStream param2, int param3) throws SQLException {
    }
    
    public void setBigDecimal(int param1, java.math.BigDecimal param2) throws SQLException {
    }
    
    public void setBinaryStream(int param1, java.io.InputStream param2, int param3) throws SQLException {
    }
    
    public void setBlob(int param1, Blob param2) throws SQLException {
    }
    
    public void setBoolean(int param1, boolean param2) throws SQLException {
    }
    
    public void setByte(int param1, byte param2) throws SQLException {
    }
    
    public void setBytes(int param1, byte[] param2) throws SQLException {
    }
    
    public void setCharacterStream(int param1, java.io.Reader param2, int param3) throws SQLException {
    }
    
    public void setClob(int param1, Clob param2) throws SQLException {
    }
    
    public void setCursorName(java.lang.String param1) throws SQLException {
    }
    
    public void setDate(int param1, java.sql.Date param2) throws SQLException {
    }
    
    public void setDate(int param1, java.sql.Date param2, java.util.Calendar param3) throws SQLException {
    }
    
    public void setDouble(int param1, double param2) throws SQLException {
    }
    
    public void setEscapeProcessing(boolean param1) throws SQLException {
    }
    
    public void setFetchDirection(int param1) throws SQLException {
    }
    
    /**
     * Stored as given, with no range check, and returned by getFetchSize. It has no other effect
     * in this class.
     */
    public void setFetchSize(int param1) throws SQLException {
        this.fetchSize=param1;
    }
    
    public void setFloat(int param1, float param2) throws SQLException {
    }
    
    public void setInt(int param1, int param2) throws SQLException {
    }
    
    public void setLong(int param1, long param2) throws SQLException {
    }
    
    /**
     * Stored as given and returned by getMaxFieldSize. It has no other effect in this class.
     */
    public void setMaxFieldSize(int param1) throws SQLException {
        this.maxFieldSize=param1;
    }
    
    public void setMaxRows(int param1) throws SQLException {
        this.maxRows=param1;
    }
    
    public void setNull(int param1, int param2) throws SQLException {
    }
    
    public void setNull(int param1, int param2, java.lang.String param3) throws SQLException {
    }
    
    public void setObject(int param1, java.lang.Object param2) throws SQLException {
    }
    
    public void setObject(int param1, java.lang.Object param2, int param3) throws SQLException {
    }
    
    public void setObject(int param1, java.lang.Object param2, int param3, int param4) throws SQLException {
    }
    
    public void setObject(String param1, Object param2) throws SQLException {
    }
    
    /**
     * Stored as given and returned by getQueryTimeout. Nothing in this class enforces it.
     */
    public void setQueryTimeout(int param1) throws SQLException {
        this.queryTimeout=param1;
    }
    
    public void setRef(int param1, Ref param2) throws SQLException {
    }
    
    public void setShort(int param1, short param2) throws SQLException {
    }
    
    public void setString(int param1, java.lang.String param2) throws SQLException {
    }
    
    public void setTime(int param1, java.sql.Time param2) throws SQLException {
    }
    
    public void setTime(int param1, java.sql.Time param2, java.util.Calendar param3) throws SQLException {
    }
    
    public void setTimestamp(int param1, java.sql.Timestamp param2) throws SQLException {
    }
    
    public void setTimestamp(int param1, java.sql.Timestamp param2, java.util.Calendar param3) throws SQLException {
    }
    
    public void setUnicodeStream(int param1, java.io.InputStream param2, int param3) throws SQLException {
    }
    
    /**
     * Always false, in line with getters that never read a real value.
     */
    public boolean wasNull() throws SQLException {
        return false;
    }

    // The methods that later JDBC versions added to the statement interfaces; a command has none of these features.

    public void registerOutParameter(String param1, int param2) throws SQLException {
    }

    public void registerOutParameter(String param1, int param2, int param3) throws SQLException {
    }

    public void registerOutParameter(String param1, int param2, String param3) throws SQLException {
    }

    public java.net.URL getURL(int param1) throws SQLException {
        return null;
    }

    public void setURL(String param1, java.net.URL param2) throws SQLException {
    }

    public void setNull(String param1, int param2) throws SQLException {
    }

    public void setBoolean(String param1, boolean param2) throws SQLException {
    }

    public void setByte(String param1, byte param2) throws SQLException {
    }

    public void setShort(String param1, short param2) throws SQLException {
    }

    public void setInt(String param1, int param2) throws SQLException {
    }

    public void setLong(String param1, long param2) throws SQLException {
    }

    public void setFloat(String param1, float param2) throws SQLException {
    }

    public void setDouble(String param1, double param2) throws SQLException {
    }

    public void setBigDecimal(String param1, java.math.BigDecimal param2) throws SQLException {
    }

    public void setString(String param1, String param2) throws SQLException {
    }

    public void setBytes(String param1, byte[] param2) throws SQLException {
    }

    public void setDate(String param1, java.sql.Date param2) throws SQLException {
    }

    public void setTime(String param1, java.sql.Time param2) throws SQLException {
    }

    public void setTimestamp(String param1, java.sql.Timestamp param2) throws SQLException {
    }

    public void setAsciiStream(String param1, java.io.InputStream param2, int param3) throws SQLException {
    }

    public void setBinaryStream(String param1, java.io.InputStream param2, int param3) throws SQLException {
    }

    public void setObject(String param1, Object param2, int param3, int param4) throws SQLException {
    }

    public void setObject(String param1, Object param2, int param3) throws SQLException {
    }

    public void setCharacterStream(String param1, java.io.Reader param2, int param3) throws SQLException {
    }

    public void setDate(String param1, java.sql.Date param2, java.util.Calendar param3) throws SQLException {
    }

    public void setTime(String param1, java.sql.Time param2, java.util.Calendar param3) throws SQLException {
    }

    public void setTimestamp(String param1, java.sql.Timestamp param2, java.util.Calendar param3) throws SQLException {
    }

    public void setNull(String param1, int param2, String param3) throws SQLException {
    }

    public String getString(String param1) throws SQLException {
        return null;
    }

    public boolean getBoolean(String param1) throws SQLException {
        return false;
    }

    public byte getByte(String param1) throws SQLException {
        return 0;
    }

    public short getShort(String param1) throws SQLException {
        return 0;
    }

    public int getInt(String param1) throws SQLException {
        return 0;
    }

    public long getLong(String param1) throws SQLException {
        return 0;
    }

    public float getFloat(String param1) throws SQLException {
        return 0;
    }

    public double getDouble(String param1) throws SQLException {
        return 0;
    }

    public byte[] getBytes(String param1) throws SQLException {
        return null;
    }

    public java.sql.Date getDate(String param1) throws SQLException {
        return null;
    }

    public java.sql.Time getTime(String param1) throws SQLException {
        return null;
    }

    public java.sql.Timestamp getTimestamp(String param1) throws SQLException {
        return null;
    }

    public Object getObject(String param1) throws SQLException {
        return null;
    }

    public java.math.BigDecimal getBigDecimal(String param1) throws SQLException {
        return null;
    }

    public Object getObject(String param1, java.util.Map<String, Class<?>> param2) throws SQLException {
        return null;
    }

    public java.sql.Ref getRef(String param1) throws SQLException {
        return null;
    }

    public java.sql.Blob getBlob(String param1) throws SQLException {
        return null;
    }

    public java.sql.Clob getClob(String param1) throws SQLException {
        return null;
    }

    public java.sql.Array getArray(String param1) throws SQLException {
        return null;
    }

    public java.sql.Date getDate(String param1, java.util.Calendar param2) throws SQLException {
        return null;
    }

    public java.sql.Time getTime(String param1, java.util.Calendar param2) throws SQLException {
        return null;
    }

    public java.sql.Timestamp getTimestamp(String param1, java.util.Calendar param2) throws SQLException {
        return null;
    }

    public java.net.URL getURL(String param1) throws SQLException {
        return null;
    }

    public java.sql.RowId getRowId(int param1) throws SQLException {
        return null;
    }

    public java.sql.RowId getRowId(String param1) throws SQLException {
        return null;
    }

    public void setRowId(String param1, java.sql.RowId param2) throws SQLException {
    }

    public void setNString(String param1, String param2) throws SQLException {
    }

    public void setNCharacterStream(String param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setNClob(String param1, java.sql.NClob param2) throws SQLException {
    }

    public void setClob(String param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setBlob(String param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setNClob(String param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public java.sql.NClob getNClob(int param1) throws SQLException {
        return null;
    }

    public java.sql.NClob getNClob(String param1) throws SQLException {
        return null;
    }

    public void setSQLXML(String param1, java.sql.SQLXML param2) throws SQLException {
    }

    public java.sql.SQLXML getSQLXML(int param1) throws SQLException {
        return null;
    }

    public java.sql.SQLXML getSQLXML(String param1) throws SQLException {
        return null;
    }

    public String getNString(int param1) throws SQLException {
        return null;
    }

    public String getNString(String param1) throws SQLException {
        return null;
    }

    public java.io.Reader getNCharacterStream(int param1) throws SQLException {
        return null;
    }

    public java.io.Reader getNCharacterStream(String param1) throws SQLException {
        return null;
    }

    public java.io.Reader getCharacterStream(int param1) throws SQLException {
        return null;
    }

    public java.io.Reader getCharacterStream(String param1) throws SQLException {
        return null;
    }

    public void setBlob(String param1, java.sql.Blob param2) throws SQLException {
    }

    public void setClob(String param1, java.sql.Clob param2) throws SQLException {
    }

    public void setAsciiStream(String param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setBinaryStream(String param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setCharacterStream(String param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setAsciiStream(String param1, java.io.InputStream param2) throws SQLException {
    }

    public void setBinaryStream(String param1, java.io.InputStream param2) throws SQLException {
    }

    public void setCharacterStream(String param1, java.io.Reader param2) throws SQLException {
    }

    public void setNCharacterStream(String param1, java.io.Reader param2) throws SQLException {
    }

    public void setClob(String param1, java.io.Reader param2) throws SQLException {
    }

    public void setBlob(String param1, java.io.InputStream param2) throws SQLException {
    }

    public void setNClob(String param1, java.io.Reader param2) throws SQLException {
    }

    public <T> T getObject(int param1, Class<T> param2) throws SQLException {
        return null;
    }

    public <T> T getObject(String param1, Class<T> param2) throws SQLException {
        return null;
    }

    public void setURL(int param1, java.net.URL param2) throws SQLException {
    }

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        return null;
    }

    public void setRowId(int param1, java.sql.RowId param2) throws SQLException {
    }

    public void setNString(int param1, String param2) throws SQLException {
    }

    public void setNCharacterStream(int param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setNClob(int param1, java.sql.NClob param2) throws SQLException {
    }

    public void setClob(int param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setBlob(int param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setNClob(int param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setSQLXML(int param1, java.sql.SQLXML param2) throws SQLException {
    }

    public void setAsciiStream(int param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setBinaryStream(int param1, java.io.InputStream param2, long param3) throws SQLException {
    }

    public void setCharacterStream(int param1, java.io.Reader param2, long param3) throws SQLException {
    }

    public void setAsciiStream(int param1, java.io.InputStream param2) throws SQLException {
    }

    public void setBinaryStream(int param1, java.io.InputStream param2) throws SQLException {
    }

    public void setCharacterStream(int param1, java.io.Reader param2) throws SQLException {
    }

    public void setNCharacterStream(int param1, java.io.Reader param2) throws SQLException {
    }

    public void setClob(int param1, java.io.Reader param2) throws SQLException {
    }

    public void setBlob(int param1, java.io.InputStream param2) throws SQLException {
    }

    public void setNClob(int param1, java.io.Reader param2) throws SQLException {
    }

    public boolean getMoreResults(int param1) throws SQLException {
        return false;
    }

    public java.sql.ResultSet getGeneratedKeys() throws SQLException {
        return null;
    }

    public int executeUpdate(String param1, int param2) throws SQLException {
        return 0;
    }

    public int executeUpdate(String param1, int[] param2) throws SQLException {
        return 0;
    }

    public int executeUpdate(String param1, String[] param2) throws SQLException {
        return 0;
    }

    public boolean execute(String param1, int param2) throws SQLException {
        return false;
    }

    public boolean execute(String param1, int[] param2) throws SQLException {
        return false;
    }

    public boolean execute(String param1, String[] param2) throws SQLException {
        return false;
    }

    public int getResultSetHoldability() throws SQLException {
        return 0;
    }

    public boolean isClosed() throws SQLException {
        return false;
    }

    public void setPoolable(boolean param1) throws SQLException {
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> param1) throws SQLException {
        return null;
    }

    public boolean isWrapperFor(Class<?> param1) throws SQLException {
        return false;
    }
}
