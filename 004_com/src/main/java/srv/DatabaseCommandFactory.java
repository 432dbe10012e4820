package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link DatabaseCommand} under a command name: its first parameter completes the SELECT, UPDATE or DELETE
 * that the type given here picks.
 */
public class DatabaseCommandFactory extends JavaCommandFactory {

    private final int executeTyp;

    /**
     * @param executeTyp the type of the command: 1 update, 2 select, 3 delete
     */
    public DatabaseCommandFactory( int executeTyp ) {
        this.executeTyp = executeTyp;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new DatabaseCommand( con, executeTyp );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return new DatabaseCommand( con, executeTyp, rsType, rsConcur );
    }
}
