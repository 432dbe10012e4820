package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link UserSearchCommand} under a command name: it searches users.
 */
public class UserSearchCommandFactory extends JavaCommandFactory {

    private final boolean pseudoUsername;

    /**
     * @param pseudoUsername whether the user column is replaced by a pseudo name
     */
    public UserSearchCommandFactory( boolean pseudoUsername ) {
        this.pseudoUsername = pseudoUsername;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new UserSearchCommand( con, pseudoUsername );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return new UserSearchCommand( con, rsType, rsConcur, pseudoUsername );
    }
}
