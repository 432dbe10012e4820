/*
 * Runs one of several ticket operations picked by the type code given at construction. The
 * constructor sizes the int parameter array for that type, setInt fills it, and the execute
 * methods branch on the type. CHECK_TICKET_ACCESS is served by executeQuery and returns the
 * ticket's occupant. CHANGE_PRIO_SETTINGS writes the options table and copies the values into
 * static fields of ServerUtilities. POST_USER_ORDER_CHANGES is served by execute, which marks the
 * change and notifies ticket listeners. Every other type goes through executeUpdate to
 * changeInRequest with five values.
 */
package srv;

import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import srv.controller.TicketAccessController;

/**
 * This command updates request/ticket data
 *
 */
public class AktualisierungCommand extends JavaCommand {

    /**
     * change the values of a request
     */
    final static int ANFRAGEN_AKTUALISIERUNG = 1;
    /**
     * Change the default priority and the SLA setting
     */
    final static int CHANGE_PRIO_SETTINGS = 2;

    /**
     * Returns the current occupant of a ticket
     */
    public static final int CHECK_TICKET_ACCESS = 4;

    /**
     * mark a change of the order by the user
     */
    final static int POST_USER_ORDER_CHANGES = 7;

    private Connection con;
    private Statement st;
    private HashMap<String, Object> questions = new HashMap<String, Object>();
    private int typ;
    private int[] values;


    /**
     * The array gets 5 slots for ANFRAGEN_AKTUALISIERUNG, 2 for CHANGE_PRIO_SETTINGS and 1 for the
     * access and order types. Any other type code leaves values null.
     */
    public AktualisierungCommand(int typ, Connection con) {
        this.con = con;
        this.typ = typ;
        if (typ == ANFRAGEN_AKTUALISIERUNG) {
            values = new int[5];
        } else if (typ == CHANGE_PRIO_SETTINGS) {
            values = new int[2];
        } else if (typ == CHECK_TICKET_ACCESS || typ == POST_USER_ORDER_CHANGES) {
            values = new int[1];
        }
    }

    @Override
    public void setInt(int intIndex, int x) {
        // Indexes are 1-based as in JDBC, so setInt(1, 42) writes values[0]. An index above the
        // size chosen in the constructor throws ArrayIndexOutOfBoundsException.
        values[intIndex - 1] = x;
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        questions.put(paramName, value);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if (typ == CHECK_TICKET_ACCESS) {
            TicketAccessController acCont = ServerUtilities.conti.getTicketAccessController();
            // values[0] holds the ticket id whose occupant is looked up.
            return acCont.getBuendelOccupant(values[0]);
        } else {
            // Only CHECK_TICKET_ACCESS can be queried.
            throw new SQLException("unknown command type");
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        // The else branch passes all five slots to changeInRequest, so it needs a command built
        // with the five-slot layout.
        if (typ == CHANGE_PRIO_SETTINGS) {
            st = con.createStatement();
            int result;
            try {
                // The statement has no WHERE clause, so it sets both columns on every row of
                // tblOptionen.
                result = st.executeUpdate("UPDATE tblOptionen SET PriID = " + values[0] + ", PrioSelection = " + values[1]);
            } finally {
                try {
                    st.close();
                } catch (Throwable e) {
                    // we can ignore this
                }
            }

            // The static copies are updated only after the update returned. If it throws, the
            // finally block still closes the statement and these assignments are skipped.
            ServerUtilities.priID_Standard = values[0];
            ServerUtilities.sla_Einstellung = values[1];

            return result;
        } else {
            //Aktualisierung
            return ServerUtilities.conti.changeInRequest(values[0], values[1], values[2], values[3], values[4]);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if (typ == POST_USER_ORDER_CHANGES) {
            // The order change is recorded before listeners are told. The listener gets a
            // one-element list holding this ticket id.
            ServerUtilities.conti.markUserOrderChange(values[0]);
            // the dispatch has saved the inquiry's data
            TicketDataChangeListener.sendTicketsChanged(Arrays.asList(values[0]));
            return true;
        } else {
            // Types other than POST_USER_ORDER_CHANGES do nothing here and still report true.
            return true;
        }
    }

    @Override
    public void close() throws SQLException {
        // this close function has no effect here
    }
}
