/*
 * Adds an autotext as work-step text to each target ticket of a task run. The constructor parses
 * the action properties once. For each ticket, handle picks the step to write to and the autotext
 * through AddTextToRequestBehavior, optionally puts a plain-text prefix line in front, and lets
 * the behavior write the result. Each ticket id is recorded in the shared TicketsWithStatusSeries
 * set before the ticket is read. Failures are collected per ticket and thrown together after the
 * loop.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.AddTextToRequestBehavior;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeries;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Creates a new working step on a request
 * 
 *
 */
public class AddTextToRequestAction extends ResultAction
{

    private final List<Integer> ticketIds;

    /**
     * Autotext selector passed to findAutoText; null when the property is absent.
     */
    private final String autotext;

    private final String prefixLine;

    /**
     * Passed to determineReaStepId to choose the target step; true selects the inquiry.
     */
    private final boolean addToInquiry;

    private GUID taskID;

    /**
     * One behavior instance per action, reused for every ticket through getBehavior.
     */
    private AddTextToRequestBehavior behavior;

    /**
     * Creates a new instance
     * 
     * @param properties The action properties
     * @param taskID the task id
     */
    public AddTextToRequestAction( Map<String, String> properties, @Nullable GUID taskID )
    {
        this.behavior = new AddTextToRequestBehavior();
        this.taskID = taskID;
        // A missing property yields "-1", which is handed to getTicketIds like any other value; a
        // key mapped to null yields null, which gives an empty list below.
        final String ticketIdString = properties.getOrDefault( "Ticket ID", "-1" );
        if( ticketIdString != null && ticketIdString.contains( "Ticket ID" ) )
        {
            throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
        }
        ticketIds = ticketIdString == null ? new ArrayList<>() : HDPlaceholderUtils.getTicketIds( ticketIdString );
        autotext = properties.get( "AutoText" );
        prefixLine = properties.get( "AutoTextPrefix" );
        // Defaults to inquiry; only the exact value "inquiry" sets the flag, and any other value
        // clears it.
        addToInquiry = "inquiry".equals( properties.getOrDefault( "InquiryOrLatest", "inquiry" ) );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        // The set is taken from the series holder and stored back on each pass, so ids added here
        // can be read from that holder later.
        Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
        if( changedIds == null )
        {
            changedIds = new HashSet<>();
        }
        List<Exception> toThrow = new ArrayList<>();
        for( Integer ticketId : ticketIds )
        {
            try
            {
                // Added before the ticket is read, so denied, missing and bundle-slave tickets are
                // recorded too.
                changedIds.add( ticketId );
                TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set( changedIds );
                TicketVO ticket;
                try
                {
                    ticket = TicketManager.getReader().getTicket( ticketId );
                }
                catch( AccessDeniedException e )
                {
                    // Access denied is only logged; unlike a missing ticket, it is not reported as
                    // a failure.
                    HDLogger.warn( "Access denied when reading ticket " + ticketId + " in AddTextToRequestAction: " + e.getMessage() );
                    continue;
                }
                if( ticket == null )
                {
                    // A missing ticket counts as a failure with a localized message but does not
                    // stop the remaining ids.
                    toThrow.add( new TaskExecutionException( new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicket",
                                                                                                                                    ticketId ) ) ) );
                    continue;
                }
                if( ticket.isSlaveInBundle() )
                {
                    continue;
                }
                AutoTextManager autoTextManager = getAutoTextManager();
                AddTextToRequestBehavior behavior = getBehavior();
                int reaStepId = behavior.determineReaStepId( ticket, addToInquiry, taskID );
                AutoTextVO chosenAutoText = behavior.findAutoText( autoTextManager, ticketId, reaStepId, autotext, taskID );
                // The autotext content is inlined as HTML before any prefix is joined to it.
                String autotextInfo = HtmlConverter.getInlinedHtml( chosenAutoText.getContentText() );
                final String delim = "<br/><br/>";
                // A prefix of only whitespace is ignored; otherwise its plain text comes first,
                // separated from the autotext by two line breaks.
                if( prefixLine != null && prefixLine.trim().length() > 0 )
                {
                    autotextInfo = HtmlConverter.html2text( prefixLine ) + delim + autotextInfo;
                }
                // The same delimiter is handed on, so the behavior knows how the prefix was
                // joined.
                behavior.addAutoTextToReastep( autotextInfo, delim, reaStepId, chosenAutoText, ticketId, taskID );
            }
            catch( Exception e )
            {
                // Other exceptions are collected as thrown, without wrapping, and the loop goes on
                // with the next id.
                toThrow.add( e );
                continue;
            }
        }

        if( toThrow.size() > 0 )
        {
            throw HDTaskPlannerUtils.combinedException( toThrow );
        }

        // No progress is set at the start; 100 is reached only when no ticket failed.
        setProgress( 100 );
    }

    /**
     * @return the autoTextManager
     */
    protected AutoTextManager getAutoTextManager()
    {
        // Looked up again for each ticket from handle; overridable, like getBehavior.
        return ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
    }

    /**
     * @return the behavior
     */
    protected AddTextToRequestBehavior getBehavior()
    {
        return behavior;
    }
}
