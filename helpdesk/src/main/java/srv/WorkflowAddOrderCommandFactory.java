package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link WorkflowAddOrderCommand} under a command name: it adds a ticket to a workflow.
 */
public class WorkflowAddOrderCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new WorkflowAddOrderCommand( con );
    }
}
