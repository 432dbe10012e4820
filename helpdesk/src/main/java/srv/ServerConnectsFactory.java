package srv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers the command of the messages between the connected clients: as a query (parameter 1: the asking session)
 * it lists the other connected sessions, as an update (parameters: sending session, count of messages, sender's name,
 * start time, text, target sessions) it hands a message to the target sessions.
 */
public class ServerConnectsFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) {
        return new JavaCommand() {

            private final HashMap<Integer, Object> params = new HashMap<>();

            @Override
            public void setObject( int parameterIndex, Object x ) {
                params.put( Integer.valueOf( parameterIndex ), x );
            }

            @Override
            public void setInt( int parameterIndex, int x ) {
                setObject( parameterIndex, Integer.valueOf( x ) );
            }

            @Override
            public void setLong( int parameterIndex, long x ) {
                setObject( parameterIndex, Long.valueOf( x ) );
            }

            @Override
            public void setString( int parameterIndex, String x ) {
                setObject( parameterIndex, x );
            }

            private int intParam( int index ) throws SQLException {
                Object value = params.get( Integer.valueOf( index ) );
                if( !(value instanceof Number) ) {
                    throw new SQLException( "No number for parameter " + index );
                }
                return ((Number)value).intValue();
            }

            @Override
            public ResultSet executeQuery() throws SQLException {
                return ServerUtilities.conti.getConnectedUsers( intParam( 1 ) );
            }

            @Override
            public int executeUpdate() throws SQLException {
                long startTime = ((Number)params.get( Integer.valueOf( 4 ) )).longValue();
                return ServerUtilities.conti.deliverMulitiMessage( (String)params.get( Integer.valueOf( 3 ) ), intParam( 1 ), intParam( 2 ), startTime,
                                                                   (String)params.get( Integer.valueOf( 5 ) ), (String)params.get( Integer.valueOf( 6 ) ) );
            }
        };
    }
}
