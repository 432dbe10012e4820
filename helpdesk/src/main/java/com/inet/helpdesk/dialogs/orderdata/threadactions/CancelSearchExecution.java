package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.SQLException;

/**
 * Internal usage only.<br>
 * Execution of the cancel use case when there is a list of items in server search will cancel.
 * The done canceling is no to notify.
 * 
 */
public class CancelSearchExecution implements Runnable
{

    private final CommandHandler dbConnects;
    private final int serarchid;

    /**
     * Initiate the attributes of this class
     * @param serachid the id of the search to cancel
     * @param dbConnects the connection handler to use for this call
     */
    public CancelSearchExecution( int serachid, CommandHandler dbConnects )
    {
        this.serarchid = serachid;
        this.dbConnects = dbConnects;
    }

    @Override
    public void run()
    {
        CommandHandler.PreparedStatementWrapper pst = null;       
        try {
            // Runs the "cancelSearchExecution" statement on the "HDS" connection with the search
            // id as its only parameter. SQL errors are only logged, and nobody is notified.
            pst = dbConnects.getPreparedStatement( "HDS", "cancelSearchExecution", 1, false );
            pst.setInt(1, serarchid);
            pst.execute();
        } catch( SQLException er ) {
            HelpDeskClient.stacktraceOut( er, "CancelSearchExecution", null );
        } finally {
            // Any Throwable from closing is ignored, so run never throws from cleanup.
            try{pst.close();}catch(Throwable t){}
        }
    }
}
