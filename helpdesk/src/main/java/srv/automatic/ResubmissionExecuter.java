/*
 * Timeline job that brings a ticket back from resubmission when its stored resubmission time is
 * reached. The timeline asks stillValid whether to keep the job and getExecutionTime when to run
 * it. execute rechecks the database row, applies the reached-resubmission action with the target
 * status, and sends the resubmission mail.
 */
package srv.automatic;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import srv.ServerUtilities;
import srv.controller.ticket.timeline.TimelineJob;
import srv.mail.Mail;

public class ResubmissionExecuter implements TimelineJob
{
	
	private static final int READ_OPTION = 2;

    private static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final int ticketID;
	private final Timestamp resubmissionTime;
	/**
	 * Status the ticket receives when the resubmission is reached.
	 */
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
		TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
		// The job stays scheduled only while the ticket exists and still has status 150.
		return ((ticket != null) && (ticket.getStatusID() == 150));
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
		    // Acts only if the ticket is still in status 150 and its stored resubmission date
		    // equals this job's time exactly. A job whose ticket was rescheduled to another time
		    // therefore does nothing.
		    if(rs.next() && resubmissionTime.equals(rs.getTimestamp("WiedervorlageDatum"))){

            	// The ticket manager sets the status with the step of the reached resubmission, so its
            	// readers see the ticket back. The target status is the one given to the constructor.
            	ActionVO reached = ActionManager.getInstance().get(Actions.AKTION_VORLEGEN_TERMIN_ERREICHT);
            	try (UserAccountScope scope = UserAccountScope.createPrivileged())
            	{
            		TicketManager.getManipulator().applyAction(ticketID, new MutableReaStepData(), ReaStepTextVO.empty(),
            				reached.copyActionWithChangedStatusAndSpecialFlag(status, reached.getSpecial()), null);
            	}
            	// The mail carries the ticket ID and the resubmission time as day.month.year with
            	// 24-hour time.
            	Mail.sendWV(String.valueOf(ticketID), formatter.format(resubmissionTime));
		    }
	    }
	    catch (Exception ex)
	    {
	    	HDLogger.error(ex);
	    }
	    finally
	    {
		    // Each resource is closed on its own and errors are ignored, so a null left by an
		    // earlier failure does not stop the other closes.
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
