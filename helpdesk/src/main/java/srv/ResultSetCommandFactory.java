package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link ResultSetCommand} under a command name: each prepared command runs the server routine that
 * the name picks.
 */
public class ResultSetCommandFactory extends JavaCommandFactory {

    private final String welcheDaten;

    /**
     * @param welcheDaten the name of the routine, as {@link ResultSetCommand} knows it
     */
    public ResultSetCommandFactory( String welcheDaten ) {
        this.welcheDaten = welcheDaten;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new ResultSetCommand( welcheDaten, con );
    }
}
