/*
 * Adds a chosen auto text to a reastep of each ticket named by the job definition. The constructor
 * reads the ticket ids, auto text label, optional prefix line and the inquiry or latest choice
 * once. run() then handles each ticket in turn: it records the id in the shared
 * TicketsWithStatusSeries set, loads the ticket, and leaves the choice of reastep, the auto text
 * lookup and the write to AddTextToRequestBehavior. Errors from single tickets are collected, so
 * the other tickets are still handled, and are thrown together at the end.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.addtexttorequestjob;

import com.inet.editor.HtmlConverter;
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
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The executable instance for the {@link AddTextToRequestJobFactory}.
 *
 */
public class AddTextToRequestJob extends Job {

    /**
     * Parsed once from the "Ticket ID" property; run() walks these ids in list order.
     */
    private final List<Integer> ticketIds;
    private final String autotext;
    private final String prefixLine;
    /**
     * True adds the text to the inquiry reastep, false to the latest one.
     */
    private final boolean addToInquiry;
    private GUID taskID;

    private AddTextToRequestBehavior behavior = new AddTextToRequestBehavior();

    /**
     * Initializes the instance with the definition data.
     *
     * @param definition the initial values for the execution of this instance
     * @param taskID     the ID of the task the instance belongs to
     * @throws IllegalArgumentException when "Ticket ID" contains a placeholder that is not available in this context
     */
    public AddTextToRequestJob( JobDefinition definition, @Nullable GUID taskID ) {
        super( definition.getCondition() );
        this.taskID = taskID;

        Map<String, String> properties = definition.getProperties();
        // A missing property falls back to "-1", which is passed on to the placeholder parser.
        String ticketIdString = properties.getOrDefault( "Ticket ID", "-1" );
        // If the literal "Ticket ID" is still in the value, for example an unresolved "{Ticket
        // ID}" placeholder, the job cannot run in this context.
        if( ticketIdString != null && ticketIdString.contains( "Ticket ID" )) {
            throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder"));
        }
        this.ticketIds = ticketIdString == null ? new ArrayList<>() : HDPlaceholderUtils.getTicketIds( ticketIdString );
        this.autotext = properties.get( "AutoText" );
        this.prefixLine = properties.get( "AutoTextPrefix" );
        // An absent property or the exact value "inquiry" sets true; "latest" or any other value
        // sets false.
        this.addToInquiry = "inquiry".equals( properties.getOrDefault( "InquiryOrLatest", "inquiry"));
    }

    /**
     * Conditions are not evaluated for this job.
     *
     * @param conditionDefinition the condition of this definition
     * @return always false
     */
    protected boolean evaluateCondition( ConditionDefinition conditionDefinition ) {
        return false;
    }

    /**
     * Executes the job.
     *
     * @return always null
     * @throws TaskExecutionException the task has failed
     */
    public JobResultContainer run() throws TaskExecutionException{

        // Reuses a set already filled by earlier work so the ids pile up, and creates one only
        // when none exists yet.
        Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
        if( changedIds == null ) {
            changedIds = new HashSet<>();
        }

        List<Exception> toThrow = new ArrayList<>();
        for( Integer ticketId : ticketIds ) {

            try{
                // The id is recorded before the ticket is loaded, so tickets that fail later are
                // still counted as changed.
                changedIds.add( ticketId );
                // Stored back so that a newly created set is published too.
                TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set( changedIds );

                TicketVO ticket;
                try{
                    ticket = TicketManager.getReader().getTicket(ticketId);
                }catch(AccessDeniedException e){
                    // Access errors are queued, and the remaining tickets are still processed.
                    toThrow.add( new TaskExecutionException( e ) );
                    continue;
                }
                if( ticket == null ) {
                    toThrow.add( new TaskExecutionException( new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicket", ticketId ) ) ) );
                    continue;
                }
                // Slave tickets inside a bundle are skipped without an error.
                if( ticket.isSlaveInBundle() ) {
                    continue;
                }


                AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
                // determine the reastep to add the auto text to
                int reaStepId = behavior.determineReaStepId( ticket, addToInquiry, taskID );

                AutoTextVO chosenAutoText = behavior.findAutoText( autoTextManager, ticketId, reaStepId, autotext, taskID );

                // prepare the auto text
                String autotextInfo = HtmlConverter.getInlinedHtml( chosenAutoText.getContentText() );

                // The same delimiter joins the prefix to the text and is handed on to the write.
                String delim = "<br/><br/>";

                // prepend the prefix line to the autotext
                if( prefixLine != null && prefixLine.trim().length() > 0) {
                    autotextInfo = HtmlConverter.html2text(prefixLine) + delim + autotextInfo;
                }

                behavior.addAutoTextToReastep( autotextInfo, delim, reaStepId, chosenAutoText, ticketId, taskID );
            }catch(Exception e){
                // Failures in lookup or writing are kept for this ticket only.
                toThrow.add( e );
            }
        }
        if( toThrow.size() > 0 ) {
            // One combined exception is thrown only after every ticket has been tried.
            throw HDTaskPlannerUtils.combinedException( toThrow );
        }
        return null;
    }
}
