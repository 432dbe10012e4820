package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.awt.Component;

/**
 * Command Executer class to change status to many orders. 
 * 
 * design: command pattern
 * 
 */
public class WriteBuendelStatus extends DataBaseAccessAction
{

    /**
     * Sent as the status id when no new status is given.
     */
    private final static int STATUS_DUMMY_VALUE = 11111;

    public static final String SET_STATUS_COMMAND = "SetBuendelStatus";

    /**
     * Must match the six parameters set in setPreparedStatement.
     */
    public static final int NUMBER_OF_SET_PARAMETERS = 6;

    /**
     * a constant that causes to sent no autmailing
     * 
     * @see #setAutoMailingTyp(int)
     */
    public static final int NO_AUTOMAILING = 0;

    /**
     * a constant that causes to force writing the data in server database
     * 
     * @see #setServerExecutionFlag(int)
     */
    public static final int DATARELOAD_DBWRITING = 2;

    /**
     * a constant that causes no special execution in changing status
     */
    public static final int NO_SPECIAL_EXECUTION = 0;

    /**
     * a constant that causes to prepend no db-action before loading orders after executing changing status
     * 
     * @see #setServerExecutionFlag(int)
     */
    public static final int DATARELOAD_NO_DBWRITING = -2;

    private HelpDeskClient instance;

    private TicketProcessingModelImpl ticket;

    private StatusModel newStatus;

    private Component lockReference;

    /**
     * Stays -1 until the update has run, and stays -1 when it fails.
     */
    private int resultingVersion = -1;

    private int flag = NO_SPECIAL_EXECUTION;

    private int mailTyp = NO_AUTOMAILING;

    private final FinalOperation whenFinishedOperation;

    /**
     * Create and initiate attributes of an instance of this class
     * 
     * @param instance HD instance reference to modify the current data in gui
     * @param ticket the ticketmodel that contained the changing status
     * @param newStatus the new status to that should be changed
     * @param lockReference the window for that user interface observer should be shown
     * @param whenFinishedOperation a callable object when all is done
     */
    public WriteBuendelStatus( HelpDeskClient instance, TicketProcessingModelImpl ticket, StatusModel newStatus,
            Component lockReference, FinalOperation whenFinishedOperation )
    {
        this.ticket = ticket;
        this.newStatus = newStatus;
        this.instance = instance;
        this.lockReference = lockReference;
        this.whenFinishedOperation = whenFinishedOperation;
        setCommandName( SET_STATUS_COMMAND );
        setPreparedStatementParamCount( NUMBER_OF_SET_PARAMETERS );
    }

    /**
     * Sent the changing request to server and wait for execution.
     */
    public void sendData()
    {
        try {
            // Runs the statement through the pool while lockReference is locked. Exceptions from
            // the call are only logged.
            LockPane.callInPool( lockReference, new StatementProvider( instance, this, "HDS" ) );
        } catch( Exception ex ) {
            HelpDeskClient.stacktraceOut( ex, "Call and Wait", instance );
        }
    }

    /**
     * Set this flag to execute the changing of status if such a thing is requested. Default value is
     * {@link #NO_SPECIAL_EXECUTION}.
     * 
     * @param flag one of the predefined constants of this class
     */
    public void setServerExecutionFlag( int flag )
    {
        this.flag = flag;
    }

    /**
     * Set which emailtyp should be used to sending a email to customer where the status is changed.
     * Default is {@link #NO_AUTOMAILING}
     * 
     * @param mailtyp the emailtyp that be used
     */
    public void setAutoMailingTyp( int mailtyp )
    {
        mailTyp = mailtyp;
    }

    /**
     * Returns the version of the ticketmodel after all ticketstatus changed
     * 
     * @return the actual version of the ticketModel
     */
    public int getResultingVersion()
    {
        return resultingVersion;
    }

    /**
     * Fills the parameters of the statement, executes it and closes it afterwards.
     * 
     * @param preparedStatement the statement to fill and execute
     */
    public void setPreparedStatement( CommandHandler.PreparedStatementWrapper preparedStatement )
    {
        try {
            UserModelWithPermission sessionOwner = instance.getSessionOwner();
            // The session owner counts as a processor when a dispatcher or having member
            // resources. Only then are its user id and email sent; otherwise -1 and null are sent.
            boolean isProcessor = sessionOwner.isDispatcher() || sessionOwner.getMemberResources() != null;
            // Parameter order: flag, status id, ticket id, mail type, user id, email.
            preparedStatement.setInt( 1, flag );
            preparedStatement.setInt( 2, newStatus != null ? newStatus.getStatusId() : STATUS_DUMMY_VALUE );
            preparedStatement.setInt( 3, ticket.getTicketId() );
            preparedStatement.setInt( 4, mailTyp );
            preparedStatement.setInt( 5, isProcessor ? sessionOwner.getUsrId() : -1 );
            preparedStatement.setString( 6, isProcessor ? sessionOwner.getEmail() : null );
            // The returned update count is used as the new ticket version.
            resultingVersion = preparedStatement.executeUpdate();
            // The local model takes the new status only after the update succeeded. With a null
            // status it keeps its current one.
            if( newStatus != null ) {
                ticket.setStatus( newStatus );
            }
        } catch( Exception ex ) {
            // The exception is stored for the base class. The statement is still closed in the
            // finally block.
            setException( ex );
            HelpDeskClient.stacktraceOut( ex, "WriteBuendelStatus", instance );
        } finally {
            try{preparedStatement.close();}catch(Throwable t){}
        }
    }

    protected void finishExecution()
    {
        // The callback is optional and runs whether or not the update succeeded.
        if( whenFinishedOperation != null ) {
            whenFinishedOperation.everythingDone();
        }
    }
}
