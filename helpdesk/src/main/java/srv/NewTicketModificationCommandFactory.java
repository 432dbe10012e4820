package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link NewTicketModificationCommand} under a command name: it runs the triggers of a new ticket.
 */
public class NewTicketModificationCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new NewTicketModificationCommand();
    }
}
