package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link UserSearchFetchCommand} under a command name: it fetches the data of found users.
 */
public class UserSearchFetchCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new UserSearchFetchCommand( con );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return new UserSearchFetchCommand( con, rsType, rsConcur );
    }
}
