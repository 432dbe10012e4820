/*
 * Reports the state of one ticket as a single-row result with the five integer columns Status,
 * ResID, UsrID, BgrID and Occupied. The caller sets the ticket id with setInt(1, id) and then
 * calls executeQuery. A ticket held by the open-order controller is answered from memory,
 * including whether the access controller reports it as opened. Any other ticket is read from the
 * database, with Occupied set to -1. An unknown id yields an empty result with the same columns. A
 * found ticket also triggers TicketDataChangeListener.sendTicketsChanged for its id.
 */
package srv;

import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.User;

public class TicketStateCommand extends JavaCommand {

    /**
     * Column types match COLUMNS_ANSWER by position; the result row is sized from COLUMNS_ANSWER,
     * so both arrays must keep the same length and order.
     */
    private static final int[] TYPEN_ANSWER = { Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER };

    private static final String[] COLUMNS_ANSWER = new String[]{"Status", "ResID", "UsrID", "BgrID", "Occupied"};

    /**
     * Set only through setInt at position 1; stays 0 if setInt was never called.
     */
    private int ticketId;

    private Connection con;

    /**
     * pst and rs are filled only in the database branch and are kept in fields so close() can
     * release them.
     */
    private PreparedStatement pst = null;

    private ResultSet rs = null;

    public TicketStateCommand(Connection con) {
        this.con = con;
    }

    @Override
    public void setInt(int intIndex, int x) throws SQLException {
        // Only parameter position 1 exists; setInt(2, 5), for example, throws instead of being
        // ignored.
        if (intIndex != 1) {
            throw new SQLException("Invalid position " + intIndex);
        }
        this.ticketId = x;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        ListResultSet theRS = new ListResultSet();
        ArrayList<Object[]> daten = new ArrayList<Object[]>();
        // Offene Tickets aus dem Controller, sonst aus der Datenbank lesen
        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketId);
        Object[] result = new Object[COLUMNS_ANSWER.length];
        if (auf != null) {
            result[0] = auf.getStatus();
            result[1] = auf.getResource().getKey();
            User aufUser = auf.getUser();
            // A ticket without a user gets null for both UsrID and BgrID, so getBenutzergruppe is
            // never called on a missing user.
            result[2] = aufUser != null ? aufUser.getUsrID() : null;
            result[3] = aufUser != null ? aufUser.getBenutzergruppe().getKey() : null;
            // Occupied comes from the access controller only here; tickets read from the database
            // get -1 below.
            result[4] = ServerUtilities.conti.getTicketAccessController().isOrderOpend(ticketId);
        } else {
            // The LEFT OUTER JOIN keeps the ticket row when UsrID has no tblUser match, and BgrID
            // is then null; the tblBuendel join supplies Status.
            pst = con.prepareStatement("SELECT tblBuendel.Status, tblAuftraege.ResID, tblAuftraege.UsrID, tblUser.BgrID FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblAuftraege.AufID = ? AND tblBuendel.BunID = tblAuftraege.BunID");
            pst.setInt(1, this.ticketId);
            rs = pst.executeQuery();
            // No row for the id: statement and result are closed, and an empty result with the
            // full column layout is returned without any change notification.
            if (!rs.next()) {
                close();
                theRS.setColumns(COLUMNS_ANSWER);
                theRS.setColumnTypes(TYPEN_ANSWER);
                theRS.setValues(daten);
                return theRS;
            }
            result[0] = rs.getObject("Status");
            result[1] = rs.getObject("ResID");
            result[2] = rs.getObject("UsrID");
            result[3] = rs.getObject("BgrID");
            result[4] = Integer.valueOf(-1);
            // Closing here resets rs and pst to null, so a later close() by the caller does
            // nothing.
            close();
        }
        daten.add(result);
        theRS.setColumns(COLUMNS_ANSWER);
        theRS.setColumnTypes(TYPEN_ANSWER);
        theRS.setValues(daten);
        // Runs for both the controller and the database branch, but only when a row was found.
        TicketDataChangeListener.sendTicketsChanged(Arrays.asList(ticketId));
        return theRS;
    }

    @Override
    public boolean execute() throws SQLException {
        // Only executeQuery is supported on this command.
        throw new SQLException("not supported");
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public void close() throws SQLException {
        // Releases rs before pst, ignores failures, and nulls each field, so calling close() twice
        // is harmless.
        if (rs != null) {
            try {
                rs.close();
            } catch (Throwable t) {
                /* ignore */
            }
            rs = null;
        }
        if (pst != null) {
            try {
                pst.close();
            } catch (Throwable t) {
                /* ignore */
            }
            pst = null;
        }
    } // close(...)
}
