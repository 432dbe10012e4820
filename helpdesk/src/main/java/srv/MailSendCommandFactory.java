package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link MailSendCommand} under a command name: it sends a mail.
 */
public class MailSendCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new MailSendCommand( con );
    }
}
