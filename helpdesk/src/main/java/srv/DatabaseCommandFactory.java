package srv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.plugin.ServerPluginManager;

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
        return prepareCommand( con, -1, -1 );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return executeTyp == DatabaseCommand.SELECT_COMMAND ? new Select( con, rsType, rsConcur ) : new DatabaseCommand( con, executeTyp, rsType, rsConcur );
    }

    /**
     * A select; that of a quick ticket of the legacy table tblQuickTicket (the desktop client's quick ticket definition
     * reads its entries so) is answered by the quick ticket plugin, which holds the quick tickets.
     */
    private static class Select extends DatabaseCommand {

        private boolean quickTicket;

        private int     quickTicketId;

        private Select( Connection con, int rsType, int rsConcur ) {
            super( con, SELECT_COMMAND, rsType, rsConcur );
        }

        @Override
        public void setString( int pos, String value ) throws SQLException {
            if( pos == 1 ) {
                quickTicket = value.equalsIgnoreCase( "* FROM tblQuickTicket WHERE QuiID = ?" );
            }
            super.setString( pos, value );
        }

        @Override
        public void setInt( int pos, int value ) throws SQLException {
            quickTicketId = value;
            super.setInt( pos, value );
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            return quickTicket ? ServerPluginManager.getInstance().getSingleInstance( SwingClientQuickTicketResultSetGenerator.class ).getQuickTicketById( quickTicketId )
                            : super.executeQuery();
        }
    }
}
