package srv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import com.inet.jj.srv.JavaCommand;

/**
 * Base of the server's Java commands: keeps the connection and the named parameters that the caller sets, e.g.
 * <code>setObject( "TicketID", id )</code>; names are case-insensitive.
 */
public abstract class AbstractJavaCommand extends JavaCommand {

    private final Connection          con;

    private final Map<String, Object> values = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

    /**
     * @param con the connection the command runs on
     */
    protected AbstractJavaCommand( Connection con ) {
        this.con = con;
    }

    /**
     * @return the connection the command runs on
     */
    @Override
    public Connection getConnection() {
        return con;
    }

    /**
     * @param key the parameter name
     * @return the value of the parameter, or null if it is not set
     */
    protected Object get( String key ) {
        return values.get( key );
    }

    /**
     * @param key the parameter name
     * @param defaultValue the value if the parameter is not set or is no number
     * @return the parameter as int
     */
    protected int getIntValueForKey( String key, int defaultValue ) {
        Object value = values.get( key );
        if( value instanceof Number ) {
            return ((Number)value).intValue();
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        if( value != null ) {
            try {
                return Integer.parseInt( value.toString().trim() );
            } catch( NumberFormatException e ) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public void setObject( String parameterName, Object x ) throws SQLException {
        values.put( parameterName, x );
    }

    @Override
    public void setString( String parameterName, String x ) throws SQLException {
        values.put( parameterName, x );
    }

    @Override
    public void setInt( String parameterName, int x ) throws SQLException {
        values.put( parameterName, Integer.valueOf( x ) );
    }

    @Override
    public void setLong( String parameterName, long x ) throws SQLException {
        values.put( parameterName, Long.valueOf( x ) );
    }

    @Override
    public void setBoolean( String parameterName, boolean x ) throws SQLException {
        values.put( parameterName, Boolean.valueOf( x ) );
    }

    @Override
    public void setTimestamp( String parameterName, Timestamp x ) throws SQLException {
        values.put( parameterName, x );
    }

    @Override
    public void setNull( String parameterName, int sqlType ) throws SQLException {
        values.put( parameterName, null );
    }

    @Override
    public void clearParameters() throws SQLException {
        values.clear();
    }
}
