package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;

import javax.swing.JComponent;

/**
 * Loads the slave tickets of a ticket with AdminEdit_Daten1 and shows each as a link carrying a
 * ReaStep. Construction starts the execution.
 */
public class LoadSlaveTickets extends DataBaseAccessAction
{
    public final static String COMMAND = "AdminEdit_Daten1";

    /** format used to display creation date */
    private static Format dateFormatter;


    /** the panel which shows all linked slave tickets */
    private LinkedItemsPanel slavesPane;
    /** client instance */
    private HelpDeskClient instance;
    /** the select tickets ID */
    private int ticketID;
    /** data which holds information to different states of the current ticket */
    private TicketStateData ticketStateInfos;


    /**
     * starts loading the slave tickets of the given ticket
     * @param instance  the parent client instance
     * @param slavesPane  the panel which holds all slaves
     * @param ticketID TicketID which linked tickets should be shown in the UI
     * @param ticketStateInfos data which holds information to different states of the current ticket
     */
    public LoadSlaveTickets(HelpDeskClient instance, LinkedItemsPanel slavesPane, int ticketID, TicketStateData ticketStateInfos)
    {
        this.instance = instance;
        this.slavesPane = slavesPane;
        this.ticketID = ticketID;
        this.ticketStateInfos = ticketStateInfos;

        // The formatter is static, so every new instance replaces it for all instances.
        dateFormatter = HelpDeskClient.getFormatInstance(10);

        setPreparedStatementParamCount( 1 );
        setCommandName( COMMAND );
        StatementProvider executer = new StatementProvider(instance, this, "HDS");
        executer.setWindowReferenz( slavesPane );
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
        JJResultSet rs = getResult();
        slavesPane.clear( );
        try
        {
            CachedDataDisposer cache = instance.getDataCache();

            slavesPane.setAuftrag( ticketID );
            int ticketCount = 0;
            while (rs.next( ))
            {
                String betreff = rs.getString("DerBetreff");
                String ticketText = rs.getString("Auftrag");
                boolean html = rs.getInt("ishtml") != 0;
                // Subjects over 40 characters are cut to 40 plus "...", so a 55-character subject
                // becomes 43.
                if (betreff == null) betreff = "";
                else if( betreff.length( ) > 40 )
                    betreff = betreff.substring(0, 40) + "...";

                Timestamp anfrageZeit = rs.getTimestamp("AnfrageDatum");
                String displayName = UtilityFunctions.getDisplayNameFor(rs.getString("Username"), rs.getString("Nachname"), rs.getString("Vorname"));
                // Tooltip: display name, two spaces, request date if present, then the quoted
                // subject.
                String tip = displayName + "  " + ( anfrageZeit != null ? dateFormatter.format(anfrageZeit) : "" ) + " \"" + betreff + '"';
                int slaveTicketId = rs.getInt("AufID");
                String mailAddress = rs.getString("Email");
                ActionModel aktion = cache.getAction( rs.getInt("AktID") );

                // Start and end time are both the request time. There is no BCC, and the resource
                // ID is 0.
                ReaStep step = new ReaStep( instance,
                                            slavesPane.getParentDlg( ),
                                            rs.getInt("AnfReaID"),
                                            "#" + slaveTicketId + " " + betreff,
                                            ticketText,
                                            html,
                                            true,
                                            false,
                                            aktion,
                                            null,
                                            anfrageZeit,
                                            anfrageZeit,
                                            rs.getString("DisplayName"),
                                            rs.getString("EmailIn"),
                                            rs.getString("EmailAn"),
                                            rs.getString("EmailCC"),
                                            null,
                                            0 );
                // 3 is the flag getFlag in HistoryDataFetcher yields for a text-bearing step from
                // another ticket.
                step.setFilterFlag(3);
                JComponent lp = slavesPane.addTicketLink(slaveTicketId, tip, mailAddress, step);
                // Slave links are disabled unless the ticket is fully editable, which is a
                // different check from the linked tickets.
                if (ticketStateInfos != null && !ticketStateInfos.isFullEditable( ) ) lp.setEnabled(false);
                ticketCount++;
            }
            // The pane is hidden when the ticket has no slaves.
            slavesPane.setVisible( ticketCount > 0 );

        } catch (Exception sqle)
        {
            HelpDeskClient.stacktraceOut(sqle, "LoadingSlaveTickets", instance);
        } finally
        {
            closeSqlObjects();
        }
    }
}
