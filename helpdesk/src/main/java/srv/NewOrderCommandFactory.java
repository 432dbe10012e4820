package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link NewOrderCommand} under a command name: it creates a new ticket.
 */
public class NewOrderCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new NewOrderCommand( con );
    }
}
