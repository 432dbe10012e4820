package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.shared.model.Status;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Lädt die verknüpften Tickets eines Tickets.
 */
public class LoadLinkedTickets extends DataBaseAccessAction
{
    public static final String COMMAND = "GetFreeLinks";
    
    private static int MAX_TOOLTIP_STATUS_LENGTH = 30;
    private static int MAX_TOOLTIP_LENGTH = 80;
    private static int ADDITINAL_TOOLTIP_CHARS = 4; // two quotes and two spaces

    
    private LinkedItemsPanel linkPane;
    private HelpDeskClient instance;
    private int ticketID;
    private TicketStateData ticketStateInfos;

    /**
     * Should Load all Free Links
     * @param instance the instance
     * @param linkPane the pane to inform
     * @param ticketID the current ticket ID
     * @param ticketStateInfos infos about the ticket state
     */
    public LoadLinkedTickets(HelpDeskClient instance, LinkedItemsPanel linkPane, int ticketID,
            TicketStateData ticketStateInfos)
    {
        this.instance = instance;
        this.linkPane = linkPane;
        this.ticketID = ticketID;
        this.ticketStateInfos = ticketStateInfos;
        // Command name and parameter count are set before the StatementProvider is created,
        // because execution starts inside this constructor. Every field is already assigned at
        // this point.
        setPreparedStatementParamCount(1);
        setCommandName(COMMAND);
        StatementProvider executer = new StatementProvider(instance, this, "HDS");
        executer.setWindowReferenz(linkPane);
        executer.initExecution();
    }

    @Override
    protected void executePreparedStatement() throws SQLException
    {
        getPreparedStatement().setInt(1, ticketID);
        setResult(getPreparedStatement().executeQuery());
    }

    protected void finishExecution()
    {
        // The panel is cleared first, so a reload does not add links twice.
        CachedDataDisposer cache = instance.getDataCache();
        JJResultSet rs = getResult();
        //we must clear the panel
        linkPane.clear();
        try
        {
            linkPane.setAuftrag(ticketID);
           
            int ticketCount = 0;
            while (rs.next())
            {
                // don't load deleted tickets or tickets with a status below 100
                int status = rs.getInt("Status");
                if (status >= 100 && !Status.isDeletedStatus(status))
                {
                    StatusModel statusObject = cache.getStatus(status);
                    CategoryModel category = cache.getCategory(rs.getInt("BetID"));
                    String categoryString = (category == null) ? null : category.getName();
                    // A missing category yields null, and then only the subject can feed the
                    // tooltip.
                    String tip = getToolTip(categoryString, rs.getString("DerBetreff"), statusObject.getName());
                    int linkedTicketId = rs.getInt("AufID");
                    JComponent lp = linkPane.addTicketLink(linkedTicketId, tip, null);
                    
                    // Without full access the links are shown disabled; a null ticketStateInfos
                    // leaves them enabled.
                    if (ticketStateInfos != null && !ticketStateInfos.hasFullAccess())
                    {
                        lp.setEnabled(false);
                    }
                    ticketCount++;
                }
            }
            // hide the pane if there are no links
            if (linkPane.actsAsShowPane())
                linkPane.setVisible(ticketCount > 0);
            // otherwise refresh the layout
            else if (ticketCount > 0)
                linkPane.revalidate();
        }
        catch (Exception sqle)
        {
            HelpDeskClient.stacktraceOut(sqle, "LoadingTicketLinks", instance);
        }
        finally
        {
            closeSqlObjects();
        }
    }
    
    /**
     * Create tooltip of the link button
     * @param category NULL or not empty category
     * @param subject NULL or not empty subject
     * @param status Required status
     * @return Tooltip
     */
    private static String getToolTip(String category, String subject, String status)
    {
        String ticketDescription = "";
        // The subject wins over the category; with neither, the description is empty.
        if(subject != null && subject.length() >0)
            ticketDescription = subject;
        else if(category != null)
            ticketDescription = category;
        // The tooltip is the quoted description, two spaces and the status, which is 4 extra
        // characters. For example, a status of 40 and a subject of 70 chars give 114, above 80.
        // The status becomes 28 + ".." = 30, which still gives 104, so the description is cut to
        // 80 - 4 - 30 - 2 = 44 chars plus "..", for 80 in total.
        if( status.length() + ticketDescription.length() + ADDITINAL_TOOLTIP_CHARS > MAX_TOOLTIP_LENGTH)
        {
            // first shorten status with ".."
            if(status.length() > MAX_TOOLTIP_STATUS_LENGTH)
                status = status.substring(0, MAX_TOOLTIP_STATUS_LENGTH - 2) + "..";
            // then description if needed
            if( status.length() + ticketDescription.length() + ADDITINAL_TOOLTIP_CHARS > MAX_TOOLTIP_LENGTH)
                ticketDescription = ticketDescription.substring(0,
                        MAX_TOOLTIP_LENGTH - ADDITINAL_TOOLTIP_CHARS - status.length() - 2) + "..";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('"');
        builder.append(ticketDescription);
        builder.append("\"  ");
        builder.append(status);
        return builder.toString();
    }

}
