/*
 * Updates one tblRealisierung row (start, end, resource, hourly rate) from the command's named
 * values. It then either moves the ticket's request date to the new start or recalculates the
 * ticket's processing time. Only execute does work: executeUpdate and executeQuery always throw.
 */
package srv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is a class for jj to change the report
 * 
 *
 */
public class ChangeReaTimeCommand extends AbstractJavaCommand
{


    /**
     * 
     * @param con the connection to the database
     */
    protected ChangeReaTimeCommand(Connection con)
    {
        super(con);
    }
    
    
    // =========== The implementation of the command interface

    protected static final String UPDATE_REA_STATEMENT = "UPDATE tblRealisierung SET StartZeit = ?, EndZeit = ?, RessID = ?, Stundensatz = ? WHERE ReaID = ?";

    protected static final String UPDATE_TICKET_STATEMENT = "UPDATE tblBuendel SET AnfrageDatum = ? WHERE BunID = ?";

    @Override
    public int executeUpdate() throws SQLException
    {
        throw new SQLException("not supported");
    }

    @Override
    public boolean execute() throws SQLException
    {
        // try-with-resources closes both prepared statements even when a bind or execute throws.
        try (PreparedStatement pst = getConnection().prepareStatement(UPDATE_REA_STATEMENT))
        {
            pst.setObject(1, get("From"));
            pst.setObject(2, get("To"));
            // The int-typed keys are read through getIntValueForKey. From, To and HourlyRate are
            // bound as objects of whatever type the caller stored.
            pst.setInt(3, getIntValueForKey("BillingResource", 0));
            pst.setObject(4, get("HourlyRate"));
            pst.setInt(5, getIntValueForKey("ReaID", 0));

            pst.execute();

            // If AktID is 4, the ticket's AnfrageDatum is set to the same From value. Any other
            // value, including 0, recalculates the processing time instead.
            int aktion = getIntValueForKey("AktID", 0);
            if (aktion == 4)
            {
                try (PreparedStatement pstBundle = getConnection().prepareStatement(UPDATE_TICKET_STATEMENT))
                {
                    pstBundle.setObject(1, get("From"));
                    // TicketID is bound as an object here, but the other branch reads it as an
                    // int.
                    pstBundle.setObject(2, get("TicketID"));
                    pstBundle.execute();
                }
            }
            else
            {
                // recalculate the processing time of the ticket
                ServerUtilities.calculateProcessingTime(getConnection(), getIntValueForKey("TicketID", 0));
            }
        }
        // Success is always true; failures reach the caller only as SQLException.
        return true;
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        throw new SQLException("not supported");
    }

}
