/*
 * Creates one ticket of a recurring task at its scheduled time, on its own low-priority thread,
 * and then computes and stores the next execution time. startExecution starts the thread. run
 * waits until executionTime, builds the ticket and sets its status. calculateNextTime then
 * advances the shared calendar field from executionTime through setNextDay, setNextWeeks or
 * setNextMonth until the result lies in the future. The result is written to AktionNext of the
 * task row, or null once it would fall after finishedTime.
 */
package srv.automatic;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketDataChangeListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

import srv.ServerUtilities;

public class SerialTaskExecuter implements Runnable
{
	private final static int WEEK_DAY_TYPE = 1;
	protected final static int DAY_INTERVAL = 1;
	protected final static int WEEK_INTERVAL = 2;
	protected final static int MONTH_INTERVAL = 3;
	protected final static int TYPE_15TH_OF_MONTH = 5;
	protected final static int TYPE_LAST_OF_MONTH = 4;
	
	private final int serialTaskID;
	private final int serialType;
	private final int classification;
	private final int itilID;
	private final int ishtml;
	private final int dayOption;
	private final int typeOption;
	private int resourceID = 0;
	private int ticketOwnerID = 0;
	private int interval = 1;
	private int priorityID = ServerUtilities.priID_Standard;
	private final String ticketText;
	private final String subject;
	private final String category;
	private final String identifier;
	private final String customizationField1;
	private final String customizationField2;
	private final String customizationField3;
	private final String customizationField4;

	private final Timestamp executionTime;
	private final Timestamp finishedTime;
	/**
	 * Working calendar shared by the date helpers. run sets it to executionTime before
	 * calculateNextTime, and each helper moves it in place.
	 */
	private Calendar calendar;
    
    
    public SerialTaskExecuter(int serialTaskID, int serialType, int dayOption, int typeOption, Timestamp executionTime, Timestamp finishedTime,
    				int classification, int itilID, int ishtml, String ticketText, String subject, String category, String identifier,
    				String customizationField1, String customizationField2, String customizationField3, String customizationField4)
    {
    	this.serialTaskID = serialTaskID;
    	this.serialType = serialType;
    	this.dayOption = dayOption;
    	this.typeOption = typeOption;
    	this.executionTime = executionTime;
    	this.finishedTime = finishedTime;
    	this.classification = classification;
    	this.itilID = itilID;
    	this.ishtml = ishtml;
    	this.ticketText = ticketText;
    	this.subject = subject;
    	this.category = category;
    	this.identifier = identifier;
    	this.customizationField1 = customizationField1;
    	this.customizationField2 = customizationField2;
    	this.customizationField3 = customizationField3;
    	this.customizationField4 = customizationField4;
    }
    protected void setTicketOwnerID(int ticketOwnerID)
    {
    	this.ticketOwnerID = ticketOwnerID;
    }
    protected void setResourceID(int resourceID)
    {
    	this.resourceID = resourceID;
    }
    protected void setPriorityID(int priorityID)
    {
    	this.priorityID = priorityID;
    }
    protected void setInterval(int interval)
    {
    	// Values of 0 or less become 1. An interval of 0 would leave the date unchanged, and the
    	// catch-up loops in calculateNextTime would never reach the future.
    	this.interval = interval > 0 ? interval : 1;
    }
    public void startExecution()
    {
        try
        {
            Thread executerThread = new Thread(this, "SerialTask");
            executerThread.setPriority(Thread.MIN_PRIORITY);
            executerThread.start();
        }
        catch (Exception e)
        {
        	HDLogger.error(e);
        }
    }
    
    public void run()
    {
        // A time already in the past runs at once. An interrupted sleep is logged, and the ticket
        // is still created.
        long differenz = executionTime.getTime() - System.currentTimeMillis();
        if(differenz > 0){
	        try
	        {
	            Thread.sleep(differenz);
	        }
	        catch (Exception ex)
	        {
	        	HDLogger.error(ex);
	        }
        }	    

	    Connection con = null;
	    PreparedStatement pst = null;
	    try
	    {
	        con = ServerUtilities.getJJServer().getConnection("HDS");
	        
    		Timestamp zeitpunkt = ServerUtilities.time();
			int ticketID = ServerUtilities.buildAuftrag(con, ticketOwnerID, 0, resourceID,
    			priorityID, classification, itilID, ishtml,
    			category, subject, ticketText, identifier,
    			customizationField1, customizationField2, customizationField3, customizationField4,
    			zeitpunkt, ServerUtilities.NULL_AS_USER_ID, "HelpDesk", "", "Serienaufgabe",
    			(resourceID > 0 ? 100 : 0));
			if (ticketID > 0)
			{
				if (resourceID > 0)
				{
					ServerUtilities.getOpenOrderController().setBundelStatus(con, ticketID, 100, 0, 15,
						-1, null);
				}
				else
				{
					ServerUtilities.getOpenOrderController().setBundelStatus(con, ticketID, 0, 0, 6,
						-1, null);
				}
			}
    		calendar = Calendar.getInstance();
    		calendar.setTime(executionTime);
    		pst = con.prepareStatement("UPDATE tblSerienaufgaben SET AktionNext = ? WHERE SerID = ?");
    		// A null from calculateNextTime stores NULL here, once the series has passed
    		// finishedTime.
    		pst.setObject(1, calculateNextTime(dayOption, interval));
    		pst.setInt(2, serialTaskID);
    		pst.execute();
    		TicketDataChangeListener.sendTicketsAdded(Arrays.asList(ticketID));
	    }
	    catch (Exception ex)
	    {
	    	HDLogger.error(ex);
        }
	    finally
	    {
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
    
    
    
    @SuppressWarnings("unused")
	private Timestamp calculateNextTime(int dayOpt, int interval)
    {
        Timestamp ts = null;
        // serialType 1 is a daily series: each step adds interval days. With day option 1, a
        // result on Saturday or Sunday moves on to Monday.
        if (serialType == WEEK_DAY_TYPE)
        {
        	ts = setNextDay(dayOpt, interval);
        	while (ts.getTime() < System.currentTimeMillis())
            {
                calendar.setTime(ts);
                ts = setNextDay(dayOpt, interval);
            }
        }
        else if (serialType == WEEK_INTERVAL)
        {
        	// map the day option onto Calendar.DAY_OF_WEEK
        	dayOpt = (dayOpt < 6) ? (dayOpt + 2) : 1;
			// Day options 0 to 5 become Monday to Saturday, and 6 or more becomes Sunday. The
			// calendar first moves forward 0 to 6 days to that weekday, then interval weeks are
			// added. For example, from a Wednesday with option 0 and interval 2, it moves 5 days
			// to Monday and then 14 more.
			while (calendar.get(Calendar.DAY_OF_WEEK) != dayOpt)
			{
				calendar.add(Calendar.DATE, 1);
			}
        	ts = setNextWeeks(interval);
            while (ts.getTime() < System.currentTimeMillis())
            {
                calendar.setTime(ts);
                ts = setNextWeeks(interval);
            }          	
        }
        else if (serialType == MONTH_INTERVAL)
        {
            // The field dayOption is passed as the position and typeOption as the day type of
            // setNextMonth.
            ts = setNextMonth(dayOpt, typeOption, interval);
            while (ts.getTime() < System.currentTimeMillis())
            {
                calendar.setTime(ts);
                ts = setNextMonth(dayOpt, typeOption, interval);
            }
        }
        // A next time after finishedTime ends the series by returning null.
        if (finishedTime != null && finishedTime.getTime() < ts.getTime())
        {
            ts = null;
        }
        return ts;
    }

    private Timestamp setNextWeeks(int interval)
    {
		calendar.add(Calendar.DATE, interval * 7);
        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * Starts at the 1st of the month interval months ahead. Position 5 gives the 15th. Position 4
     * gives the last day, or with a day type the last matching day at or before it. Otherwise,
     * with day type 2 to 8 (Monday to Sunday), it skips position weeks and moves forward to that
     * weekday, so position 1 and type 2 give the second Monday. Day type 1 gives the weekday
     * numbered position+1, and day type 0 gives day position+1 of the month.
     */
    private Timestamp setNextMonth(int positionOption, int dayOption, int interval)
    {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, interval);
		if (positionOption ==TYPE_15TH_OF_MONTH)
		{
			calendar.add(Calendar.DATE, 14);
		}
		else if (positionOption == TYPE_LAST_OF_MONTH)
		{
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.DATE, -1);
			if (dayOption > 0)
			{
				setWeekDay(dayOption, -1, 0);
			}
		}
		else
		{
			if (positionOption > 0 && dayOption > 1)
			{
				calendar.add(Calendar.DATE, positionOption * 7);
			}
			if (dayOption < 2)
			{
			    if (dayOption == 1)
			    {
					setWeekDay(dayOption, 1, positionOption);
			    }
			    else if (positionOption > 0)
				{
					calendar.add(Calendar.DATE, positionOption);
				}
			}
			else if (dayOption > 0)
			{
			    setWeekDay(dayOption, 1, 0);
			}
		}

        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * Steps the calendar by numberOfDays (1 or -1) until it lands on the requested day. Type 1
     * means Monday to Friday, and it stops on the weekday reached after count earlier weekdays
     * have been passed. Types 2 to 7 match Calendar's Monday to Saturday, and 8 matches Sunday.
     * For any other type no case matches, and the loop does not end.
     */
    private void setWeekDay(int requestedDayType, int numberOfDays, int count)
    {
        while (true)
        {
            int tag = calendar.get(Calendar.DAY_OF_WEEK);
            
            if (requestedDayType == WEEK_DAY_TYPE && tag != Calendar.SATURDAY && tag != Calendar.SUNDAY)
            {
                if (count <= 0)
                {
                	return;
                }
                count--;
            }
			if (requestedDayType == 2 && calendar.get(Calendar.DAY_OF_WEEK) == 2)
			{
				return;
			}
			else if (requestedDayType == 3 && calendar.get(Calendar.DAY_OF_WEEK) == 3)
			{
				return;
			}
			else if (requestedDayType == 4 && calendar.get(Calendar.DAY_OF_WEEK) == 4)
			{
				return;
			}
			else if (requestedDayType == 5 && calendar.get(Calendar.DAY_OF_WEEK) == 5)
			{
				return;
			}
			else if (requestedDayType == 6 && calendar.get(Calendar.DAY_OF_WEEK) == 6)
			{
				return;
			}
			else if (requestedDayType == 7 && calendar.get(Calendar.DAY_OF_WEEK) == 7)
			{
				return;
			}
			else if (requestedDayType == 8 && calendar.get(Calendar.DAY_OF_WEEK) == 1)
			{
				return;
			}
			calendar.add(Calendar.DATE, numberOfDays);
        }
    }

    /**
     * For example, interval 1 from a Friday lands on Saturday, and with type 1 it moves 2 more
     * days to Monday.
     */
    private Timestamp setNextDay(int typeOption, int interval)
    {
        calendar.add(Calendar.DATE, interval);
        if (typeOption == WEEK_DAY_TYPE)
        {
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            {
                calendar.add(Calendar.DATE, 2);
            }
            else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                calendar.add(Calendar.DATE, 1);
            }
        }
        return new Timestamp(calendar.getTimeInMillis());
    }

}
