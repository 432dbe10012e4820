package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

/**
 * Command Executer for checking the access to auftrag by any user.
 * 
 * design: command pattern
 * 
 */
public class AccessChecker extends DataBaseAccessAction
{
    public static final String COMMAND = "CHECK_TICKET_ACCESS";

    private final HelpDeskClient instance;
    private AccessNotification requester;
    private final int ticketId;

    
    /**
     * Creates a new instance of this class to access server
     * @param instance helpdeskinstance containing connectioninformations 
     * @param ticketId the ticketid for that the access should be validated
     * @param requester the owner of this action, gets a further notification 
     *        about the result of this action by registerAccessCheck
     * @throws IllegalArgumentException if there is any parameter null
     */
    public AccessChecker( HelpDeskClient instance, int ticketId, AccessNotification requester )
    {
    	this.instance = instance;
    	this.ticketId = ticketId;
    	this.requester = requester;
    	if( requester == null || instance == null ) {
    		throw new IllegalArgumentException( "not supported call" );
    	}
        // The statement takes exactly one parameter, the ticket id.
        setPreparedStatementParamCount( 1 );
        setPreparedStatementParameters( new Object[]{ticketId});
        setCommandName( COMMAND );
    }

    /**
     * {@inheritDoc}
     */
    protected void finishExecution()
    {
        // The result stays null when there is no row or reading fails. AccessNotification treats
        // null as the ticket being free.
        String result = null;
        JJResultSet rs = getResult();
        try {
        	if(rs.next()) {
        		result = rs.getString(1);
        	}
        } catch (Exception sqle) {
            HelpDeskClient.stacktraceOut( sqle, "Loading Ticket infos", instance );
        } finally {
            // Statement and result are closed before the requester is notified.
            closeSqlObjects();
        }
        // The requester is always notified, even after a read error.
        requester.registerAccessCheck(ticketId , result);
        
    }
}
