package srv.automatic;

import com.inet.helpdesk.core.HDLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.TimelineJob;
import srv.mail.Mail;

/**
 * Timeline job that moves a ticket out of status 150 once its resubmission time is reached, then
 * sends the resubmission mail.
 */
public class ResubmissionExecuter implements TimelineJob
{
	
	private static final int FLAG_NO_SPECIAL_OPTION = 0;
	private static final int READ_OPTION = 2;

    private static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final int ticketID;
	private final Timestamp resubmissionTime;
	private final int status;

    public ResubmissionExecuter(int ticketID, Timestamp resubmissionTime, int resubmissionStatus)
    {
    	this.ticketID = ticketID;
    	this.resubmissionTime = resubmissionTime;
    	this.status = resubmissionStatus;
    }
    
    @Override
    public boolean stillValid( boolean reload )
    {
		Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketID);
		// The job stays scheduled only while the ticket is known to the open order controller and
		// still has status 150.
		return ((auf != null) && (auf.getStatus() == 150));
    }
    
    @Override
    public long getExecutionTime()
    {
        return this.resubmissionTime.getTime();
    }
    
    @Override
    public void execute()
    {
	    Connection con = null;
	    PreparedStatement pst = null;
	    ResultSet rs = null;
	    try
	    {
	        con = ServerUtilities.getJJServer().getConnection("HDS");
	        pst = con.prepareStatement("SELECT * FROM tblBuendel WHERE Status = 150 AND BunID = ?");
	        pst.setInt(1, ticketID);
		    rs = pst.executeQuery();
		    // Rechecks the database row. If the resubmission date was changed after this job was
		    // scheduled, the timestamps differ and nothing happens, so an outdated job cannot
		    // fire.
		    if(rs.next() && resubmissionTime.equals(rs.getTimestamp("WiedervorlageDatum"))){

            	String cmd = (String) ServerUtilities.getJJServer().getCommand("SetStatusAndTime");
            	SpecialSqlCommand command = new SpecialSqlCommand(con, "SetBuendelStatus", cmd, -1, 0, false, 5, false);
            	command.setInt(1, 2);
            	// The target status is the one given to the constructor.
            	command.setInt(2, status);
            	command.setInt(3, ticketID);
            	command.setInt(4, FLAG_NO_SPECIAL_OPTION);
            	command.setInt(5, -1);
            	command.setString(6, null);
            	command.executeUpdate();
            	command.close();
            	// The mail is sent only after the status update ran without throwing.
            	Mail.sendWV(String.valueOf(ticketID), formatter.format(resubmissionTime));
		    }
	    }
	    catch (Exception ex)
	    {
	    	HDLogger.error(ex);
	    }
	    finally
	    {
		    // Each resource is closed in its own try. If the connection or query failed, the null
		    // references throw here and are ignored, and the remaining closes still run.
		    try
		    {
		        rs.close();
		    }
		    catch (Throwable ee)
		    {
		    }
		    try
		    {
		        pst.close();
		    }
		    catch (Throwable ee)
		    {
		    }
	        try
	        {
	            con.close();
	        }
	        catch (Throwable ee)
	        {
	        }
	    }
    }
    
    @Override
    public String toString()
    {
        return ticketID + " resubmission " + resubmissionTime;
    }
}
