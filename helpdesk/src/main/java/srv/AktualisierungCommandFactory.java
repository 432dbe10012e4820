package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers an {@link AktualisierungCommand} under a command name: it runs the update routine that the type given here
 * picks.
 */
public class AktualisierungCommandFactory extends JavaCommandFactory {

    private final int typ;

    /**
     * @param typ the routine, as {@link AktualisierungCommand} knows it
     */
    public AktualisierungCommandFactory( int typ ) {
        this.typ = typ;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new AktualisierungCommand( typ, con );
    }
}
