/*
 * Adapts a PreparedStatement to the JavaCommand interface, forwarding parameters, execution,
 * limits and closing one to one. Only result sets are altered: each is wrapped in a
 * UserNameMappingResultSet keyed on PseudoUsernameCommandFactory.ID_COLUMN. Parameters are set
 * before execute, and after execute the result is fetched through getResultSet so that it too is
 * wrapped.
 */
package srv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import com.inet.jj.srv.JavaCommand;

/**
 * Runs the SQL of a {@link PseudoUsernameCommandFactory}; in its results the column
 * {@link PseudoUsernameCommandFactory#ID_COLUMN} reads as the user's name (see {@link UserNameMappingResultSet}).
 */
class PseudoUserNameCommand extends JavaCommand {

    /**
     * Owned by this command: close() closes it.
     */
    private final PreparedStatement ps;

    /**
     * @param ps the prepared SQL
     */
    PseudoUserNameCommand( PreparedStatement ps ) {
        this.ps = ps;
    }

    private ResultSet wrap( ResultSet rs ) {
        // Null passes through unchanged; every non-null result gets a new wrapper, so two calls
        // give two wrappers over the same underlying set.
        return rs == null ? null : new UserNameMappingResultSet( rs, PseudoUsernameCommandFactory.ID_COLUMN );
    }

    @Override
    public boolean execute() throws SQLException {
        // True when the first result is a result set, which getResultSet then returns mapped.
        return ps.execute();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return wrap( ps.executeQuery() );
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Update counts carry no columns, so no mapping applies here.
        return ps.executeUpdate();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return wrap( ps.getResultSet() );
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return ps.getUpdateCount();
    }

    @Override
    public void close() throws SQLException {
        ps.close();
    }

    @Override
    public void clearParameters() throws SQLException {
        ps.clearParameters();
    }

    @Override
    public void setMaxRows( int max ) throws SQLException {
        ps.setMaxRows( max );
    }

    @Override
    public void setQueryTimeout( int seconds ) throws SQLException {
        ps.setQueryTimeout( seconds );
    }

    @Override
    public void setObject( int parameterIndex, Object x ) throws SQLException {
        ps.setObject( parameterIndex, x );
    }

    @Override
    public void setString( int parameterIndex, String x ) throws SQLException {
        ps.setString( parameterIndex, x );
    }

    @Override
    public void setInt( int parameterIndex, int x ) throws SQLException {
        ps.setInt( parameterIndex, x );
    }

    @Override
    public void setLong( int parameterIndex, long x ) throws SQLException {
        ps.setLong( parameterIndex, x );
    }

    @Override
    public void setBoolean( int parameterIndex, boolean x ) throws SQLException {
        ps.setBoolean( parameterIndex, x );
    }

    @Override
    public void setTimestamp( int parameterIndex, Timestamp x ) throws SQLException {
        ps.setTimestamp( parameterIndex, x );
    }

    @Override
    public void setNull( int parameterIndex, int sqlType ) throws SQLException {
        ps.setNull( parameterIndex, sqlType );
    }
}
