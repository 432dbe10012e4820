package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link ChangeReaTimeCommand} under a command name: it changes the times of a ticket step.
 */
public class ChangeReaTimeCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new ChangeReaTimeCommand( con );
    }
}
