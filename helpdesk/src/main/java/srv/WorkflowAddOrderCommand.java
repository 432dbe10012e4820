/*
 * Adds one row to tblWFaktiv for a workflow that already has rows for the given HauptAuftrag.
 * Values arrive by name through setObject, then execute reads the first existing row for that
 * HauptAuftrag to copy its WFName. It inserts a new row with HauptAuftrag, TeilAuftrag and any of
 * Ende1, Ende2 and Spaetestens that were set. Finally it reloads that workflow in the open-order
 * controller. Only execute is supported; setInt is ignored.
 */
package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WorkflowAddOrderCommand extends JavaCommand {

    /**
     * Must be a Number: setObject casts to Number, so any other type throws ClassCastException
     * there.
     */
    private Number hauptAuftrag;

    private Object teilAuftrag;

    private Object spaetestens;

    private Object endAuftragA;

    private Object endAuftragB;

    private Connection con;

    public WorkflowAddOrderCommand(Connection con) {
        this.con = con;
    }

    @Override
    public void setInt(int intIndex, int x) throws SQLException {
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        // Names are matched case-insensitively; unknown names are silently ignored.
        if ("HauptAuftrag".equalsIgnoreCase(paramName)) {
            hauptAuftrag = (Number) value;
        } else if ("TeilAuftrag".equalsIgnoreCase(paramName)) {
            teilAuftrag = value;
        } else if ("Ende1".equalsIgnoreCase(paramName)) {
            endAuftragA = value;
        } else if ("Ende2".equalsIgnoreCase(paramName)) {
            endAuftragB = value;
        } else if ("Spaetestens".equalsIgnoreCase(paramName)) {
            spaetestens = value;
        }
    }

    @Override
    public boolean execute() throws SQLException {
        Statement stWf = null;
        ResultSet rsWf = null;
        try {
            // A scrollable, updatable result set is required for moveToInsertRow and insertRow
            // below.
            stWf = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rsWf = stWf.executeQuery("SELECT * FROM tblWFaktiv WHERE HauptAuftrag = " + hauptAuftrag.toString());
            // The cursor is moved to the first existing row for this HauptAuftrag so WFName can be
            // copied into the new row.
            rsWf.next();
            String name = rsWf.getString("WFName");
            rsWf.moveToInsertRow();
            rsWf.updateObject("HauptAuftrag", hauptAuftrag);
            rsWf.updateObject("TeilAuftrag", teilAuftrag);
            // Optional values that are null are not written, so those columns stay unset on the
            // insert row.
            if (endAuftragA != null) {
                rsWf.updateObject("Ende1", endAuftragA);
            }
            if (endAuftragB != null) {
                rsWf.updateObject("Ende2", endAuftragB);
            }
            if (spaetestens != null) {
                rsWf.updateObject("Spaetestens", spaetestens);
            }
            rsWf.updateString("WFName", name);
            rsWf.insertRow();
        } finally {
            try {
                rsWf.close();
            } catch (Throwable t) {
                // ensure close
            }
            try {
                stWf.close();
            } catch (Throwable t) {
                // ensure close
            }
            // Runs in finally, so the controller reloads the workflow from the database even when
            // the insert fails.
            ServerUtilities.getOpenOrderController().reloadWorkFlow(con, hauptAuftrag.intValue());
        }
        // Returns true only when the insert completed; a failure leaves execute through an
        // exception.
        return true;
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public void close() throws SQLException {
    }
}
