package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers an {@link ItilCommand} under a command name: it runs the ITIL routines of tickets.
 */
public class ItilCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new ItilCommand( con );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return new ItilCommand( con, rsType, rsConcur );
    }
}
