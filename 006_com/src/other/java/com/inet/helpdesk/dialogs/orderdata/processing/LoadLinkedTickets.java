package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Loads the tickets linked to a ticket with the GetFreeLinks statement and fills the panel.
 * Construction itself starts the execution.
 */
public class LoadLinkedTickets extends DataBaseAccessAction
{
    public final static String COMMAND = "GetFreeLinks";

    private static int MAX_TOOLTIP_STATUS_LENGTH = 30;
    private static int MAX_TOOLTIP_LENGTH = 80;
    private static int ADDITINAL_TOOLTIP_CHARS = 4;

    /** the panel which shows all linked tickets */
    private LinkedItemsPanel linkPane;

    /** client instance */
    private HelpDeskClient instance;
    /** the select tickets ID */
    private int ticketID;
    /** data which holds information to different states of the current ticket */
    private TicketStateData ticketStateInfos;


    /**
     * starts loading the tickets linked to the given ticket
     * @param instance  the parent client instance
     * @param linkPane  the panel which holds all links
     * @param ticketID TicketID which linked tickets should be shown in the UI
     * @param ticketStateInfos data which holds information to different states of the current ticket
     */
    public LoadLinkedTickets(HelpDeskClient instance, LinkedItemsPanel linkPane, int ticketID, TicketStateData ticketStateInfos)
    {
        this.instance = instance;
        this.linkPane = linkPane;
        this.ticketID = ticketID;
        this.ticketStateInfos = ticketStateInfos;

        // Parameter count and command name must be set before initExecution, which uses them.
        setPreparedStatementParamCount( 1 );
        setCommandName( COMMAND );
        StatementProvider executer = new StatementProvider(instance, this, "HDS");
        executer.setWindowReferenz( linkPane );
        executer.initExecution();
    }

    /**
     * can be overwritten by subclasses to modify the behaviour for SQL execution<br>
     * @throws java.sql.SQLException if an SQL error occurs during execution of the query
     */
    @Override
    protected void executePreparedStatement() throws SQLException
    {
        getPreparedStatement().setInt(1, ticketID);
        setResult( getPreparedStatement().executeQuery() );
    }

    /** 
     * is called after SQL execution to process the result
     */
    protected void finishExecution()
    {
        CachedDataDisposer cache = instance.getDataCache();
        JJResultSet rs = getResult();
        linkPane.clear( );
        try
        {
            linkPane.setAuftrag(ticketID);

            int ticketCount = 0;
            while (rs.next( ))
            {
                int status = rs.getInt("Status");
                // Only statuses of 100 and above are listed, and status 400 is never listed.
                if (status >= 100 && status != 400)
                {
                    StatusModel statusObject = cache.getStatus(status);
                    String tip = getToolTip( rs.getString("Betreff"), rs.getString("DerBetreff"), statusObject.getName());
                    int linkedTicketId = rs.getInt("AufID");
                    JComponent lp = linkPane.addTicketLink(linkedTicketId, tip, null);
                    // Without full access the links are still listed, but disabled.
                    if (ticketStateInfos != null && !ticketStateInfos.hasFullAccess()) lp.setEnabled(false);
                    ticketCount++;
                }
            }

            // A pane that acts as show pane is hidden when there are no links. Otherwise it is
            // only relaid out when links were added.
            if( linkPane.actsAsShowPane() )
                linkPane.setVisible( ticketCount > 0 );
            else if (ticketCount > 0) linkPane.revalidate( );

        } catch (Exception sqle)
        {
            HelpDeskClient.stacktraceOut(sqle, "LoadingTicketLinks", instance);
        } finally
        {
            closeSqlObjects();
        }
    }


    /**
     * creates a proper toolTip for the ticket which will be shown if the mouse hovers over the ticket
     */
    private static String getToolTip(String category, String subject, String status)
    {
        String ticketDescription = "";
        // The subject is preferred, then the category; both missing leaves an empty description.
        // status must not be null.
        if (subject != null && subject.length() > 0) ticketDescription = subject;
        else if (category != null) ticketDescription = category;

        // The 4 extra characters are the two quotes and two spaces. For example, status 40 and
        // text 60 give 104 > 80. The status is cut to 28+".." = 30, and the text to 80-4-30-2 = 44
        // plus "..", which totals exactly 80.
        if (status.length() + ticketDescription.length() + ADDITINAL_TOOLTIP_CHARS > MAX_TOOLTIP_LENGTH)
        {
            if (status.length() > MAX_TOOLTIP_STATUS_LENGTH) status = status.substring(0, MAX_TOOLTIP_STATUS_LENGTH-2) + "..";
            if (status.length() + ticketDescription.length() + ADDITINAL_TOOLTIP_CHARS > MAX_TOOLTIP_LENGTH)
                ticketDescription = ticketDescription.substring(0, MAX_TOOLTIP_LENGTH - ADDITINAL_TOOLTIP_CHARS - status.length() - 2) + "..";
        }
        StringBuilder builder = new StringBuilder();
        builder.append( '"' ).append( ticketDescription ).append( "\"  " ).append(status);
        return builder.toString();
    }
}
