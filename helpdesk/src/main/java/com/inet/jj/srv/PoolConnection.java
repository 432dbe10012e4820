/*
 * Wraps one physical JDBC connection handed out by the pool, so that closing the wrapper returns
 * the connection to its PoolEntry instead of ending the database session. Most methods first run
 * checkOpen, which treats a null con field as closed, and then forward to the wrapped connection.
 * close and isClosed are the paths that detach the wrapper. Both clear con and pe, then either
 * mark the entry free for reuse or close the entry together with its physical connection.
 * PoolEntry.init and PoolManager.searchForFreeCon create these wrappers.
 */
package com.inet.jj.srv;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class PoolConnection implements Connection
{
	/**
	 * The connection
	 */
	private Connection con;

    /**
     * The Pool entry
     */
    private PoolEntry pe;

    /**
     * Create a new pooled connection.
     * @param con The connection to be referenced.
     * @param pe The Pool entry for this connection.
     */
    PoolConnection( Connection con, PoolEntry pe )
    {
        // Both references are set once here and cleared together by close or isClosed; a null con
        // is the closed marker that checkOpen tests.
        this.con = con;
        this.pe = pe;
    }


	public void clearWarnings() throws SQLException {
		// checkOpen makes use after close fail with an SQLException rather than a
		// NullPointerException on the cleared field.
		checkOpen();
		con.clearWarnings();
	}

	public void close() throws SQLException {
        if( con != null) {
            // With auto-commit off a transaction may still be open, so the connection is not
            // reused: PoolEntry.close closes it and lowers the pool's connection count. The
            // exception is only printed, so the caller's close still returns normally.
            if( con.getAutoCommit() == false ) {
                // The fields are cleared before the entry is called, so a second close, including
                // the one from finalize, finds con null and does nothing.
                con = null;
                pe.close();
                pe = null;
                new SQLException( "Not completed transaction. Rollback occur." ).printStackTrace();
            } else {
                // connectionClosed marks the entry free, stamps its last use for the idle timeout
                // and wakes one thread waiting for a free connection; the physical connection
                // stays open.
                con = null;
                pe.connectionClosed();
                pe = null;
            }
        }
	}

	/**
	 * Commit before close matters: with auto-commit off, close discards the physical connection
	 * instead of returning it to the pool.
	 */
	public void commit() throws SQLException {
		checkOpen();
		con.commit();
	}

	public Statement createStatement() throws SQLException {
		checkOpen();
		// The statement is returned as the driver created it, without a pool wrapper.
		return con.createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		checkOpen();
		return con.createStatement(resultSetType, resultSetConcurrency);
	}

	/**
	 * Runs close when an unclosed wrapper is collected, so its entry is still released or closed.
	 */
	protected void finalize() throws Throwable {
		close();
	}

	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return con.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		checkOpen();
		return con.getCatalog();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return con.getMetaData();
	}

	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		return con.getTransactionIsolation();
	}

	public Map getTypeMap() throws SQLException {
		checkOpen();
		return con.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return con.getWarnings();
	}

	public boolean isClosed() throws SQLException
    {
        // A local copy keeps the null test and the isClosed call on the same reference even if
        // close clears the field meanwhile.
        Connection con = this.con;
        if(con == null )
        {
            return true;
        }
        boolean closed = con.isClosed();
        if(closed)
        {
            // The physical connection reports closed, so the wrapper detaches and its entry is
            // closed; searchForFreeCon later removes that entry, whose con is then null, instead
            // of handing it out.
            this.con = null;
            PoolEntry pe = this.pe;
            this.pe = null;
            if( pe != null ) {
                pe.close();
            }
        }
		return closed;
	}

	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return con.isReadOnly();
	}

	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		return con.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		checkOpen();
		return con.prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		checkOpen();
		return con.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkOpen();
		return con.prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		checkOpen();
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public void rollback() throws SQLException {
		checkOpen();
		con.rollback();
	}

	/**
	 * Leaving auto-commit false when closing makes close discard the physical connection rather
	 * than return it for reuse.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		con.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		checkOpen();
		con.setCatalog(catalog);
	}

	/**
	 * Settings changed through these setters stay on the physical connection; close does not reset
	 * them, so the next borrower of the same pooled connection sees them.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		checkOpen();
		con.setReadOnly(readOnly);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		con.setTransactionIsolation(level);
	}

	public void setTypeMap(Map map) throws SQLException {
		checkOpen();
		con.setTypeMap(map);
	}

	/**
	 * Check if Connection is closed.
	 * @throws SQLException Throws Exception when connection is closed.
	 */
	void checkOpen() throws SQLException
	{
		if(con == null)
		{
			// 08S01 lies in the SQL connection-exception state class 08.
			throw new SQLException( "Connection has already been closed.", "08S01");
        }
	}

    // Methods added for Java 1.6

    public Array createArrayOf( String typeName, Object[] elements )
    {
        return null;
    }

    public Blob createBlob()
    {
        return null;
    }

    public Clob createClob()
    {
        return null;
    }

    public NClob createNClob()
    {
        return null;
    }

    public SQLXML createSQLXML()
    {
        return null;
    }

    public Struct createStruct( String typeName, Object[] attributes )
    {
        return null;
    }

    public Properties getClientInfo()
    {
        return null;
    }

    public String getClientInfo( String name )
    {
        return null;
    }

    public boolean isValid( int timeout )
    {
        return false;
    }

    public boolean isWrapperFor( Class< ? > iface )
    {
        return false;
    }

    public void setClientInfo( Properties properties )
    {
    }

    public void setClientInfo( String name, String value )
    {
    }

    public < T > T unwrap( Class< T > iface )
    {
        return null;
    }

    // Methods added for Java 1.7

    public String getSchema() throws SQLException
    {
        checkOpen();
        return con.getSchema();
    }

    public void setSchema( String schema ) throws SQLException
    {
        checkOpen();
        con.setSchema( schema );
    }

    public void abort( Executor executor ) throws SQLException
    {
        checkOpen();
        // abort goes straight to the physical connection; the wrapper keeps its references until
        // close or isClosed detaches it.
        con.abort( executor );
    }

    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException
    {
        checkOpen();
        con.setNetworkTimeout( executor, milliseconds );
    }

    public int getNetworkTimeout() throws SQLException
    {
        checkOpen();
        return con.getNetworkTimeout();
    }

    // The methods that later JDBC versions added to the interface.

    public void setHoldability( int holdability ) throws java.sql.SQLException {
        checkOpen();
        con.setHoldability( holdability );
    }

    public int getHoldability() throws java.sql.SQLException {
        checkOpen();
        return con.getHoldability();
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        checkOpen();
        return con.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint( String name ) throws java.sql.SQLException {
        checkOpen();
        return con.setSavepoint( name );
    }

    public void rollback( java.sql.Savepoint savepoint ) throws java.sql.SQLException {
        checkOpen();
        con.rollback( savepoint );
    }

    public void releaseSavepoint( java.sql.Savepoint savepoint ) throws java.sql.SQLException {
        checkOpen();
        con.releaseSavepoint( savepoint );
    }

    public java.sql.Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws java.sql.SQLException {
        checkOpen();
        return con.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    public java.sql.PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws java.sql.SQLException {
        checkOpen();
        return con.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    public java.sql.CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws java.sql.SQLException {
        checkOpen();
        return con.prepareCall( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    public java.sql.PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws java.sql.SQLException {
        checkOpen();
        return con.prepareStatement( sql, autoGeneratedKeys );
    }

    public java.sql.PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws java.sql.SQLException {
        checkOpen();
        return con.prepareStatement( sql, columnIndexes );
    }

    public java.sql.PreparedStatement prepareStatement( String sql, String[] columnNames ) throws java.sql.SQLException {
        checkOpen();
        return con.prepareStatement( sql, columnNames );
    }
}
