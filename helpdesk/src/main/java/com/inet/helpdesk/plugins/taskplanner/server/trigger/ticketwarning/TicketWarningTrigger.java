/*
 * Runs a task's trigger action when a ticket's warning level changes in a way that matches the
 * configured warning type and target level. The constructor reads these filters from the trigger
 * definition. activate stores the action and task ID and registers with HDTaskPlannerDataListener,
 * and deactivate clears the action and unregisters. For each event, warningChanged checks in turn
 * that the trigger is active, picks the user to act as, skips closed or unreadable tickets,
 * matches type and level, applies the ticket filter, and passes the ticket's placeholder values to
 * the action.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning;

import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.ACTION_CHANGE_OF_ANY_KIND;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PLACEHOLDER_WARNING_COLOR;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PLACEHOLDER_WARNING_TYPE;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PROPERTY_THRESHOLD_ESCALATION;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PROPERTY_WARNING_ACTION_WHEN;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PROPERTY_WARNING_ACTION_WHEN_ESCA;
import static com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory.PROPERTY_WHICH_THRESHOLD;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.timeline.TicketWarningListener;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketFilterChecker;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

/**
 * Task planner trigger that reacts on changes to the ticket warning state for tickets.
 *
 * @see TicketWarningListener
 */
public class TicketWarningTrigger implements Trigger, TicketWarningListener
{
    /**
     * Threshold kind from the definition, compared with warningType.name() in warningChanged; null
     * never matches.
     */
    private final String typeFilter;
    /**
     * Level name or "any". It is read from the escalation property only when typeFilter is
     * "Autoescalation", and from the deadline property in every other case, including a null
     * typeFilter.
     */
    private final String thresholdFilter;
    private final TicketFilterChecker filterChecker;

    /**
     * Null before activate and after deactivate; warningChanged treats null as inactive and
     * returns at once.
     */
    private TriggerAction triggerAction;
    /**
     * Set only by activate, so getTaskExecution looks up null until then.
     */
    private GUID taskID;

    /**
     * @param definition the trigger definition
     * @param taskID the ID of the task creating the trigger
     */
    public TicketWarningTrigger( TriggerDefinition definition, GUID taskID )
    {
        Map<String, String> props = definition.getProperties();
        this.typeFilter = props.get( PROPERTY_WHICH_THRESHOLD );
        // Example: with PROPERTY_WHICH_THRESHOLD = "Deadline" and PROPERTY_WARNING_ACTION_WHEN =
        // "red", thresholdFilter becomes "red" and any escalation value is ignored.
        this.thresholdFilter = PROPERTY_THRESHOLD_ESCALATION.equals( typeFilter )
            ? props.get( PROPERTY_WARNING_ACTION_WHEN_ESCA )
            : props.get( PROPERTY_WARNING_ACTION_WHEN );

        // Built through the overridable getFilterChecker so the filter logic can be swapped.
        filterChecker = getFilterChecker( definition );
    }

    /**
     * Create the filter checker based on the definition properties.
     *
     * @param definition the trigger definition
     * @return the filter checker instance
     */
    protected TicketFilterChecker getFilterChecker( TriggerDefinition definition )
    {
        return new TicketFilterChecker( definition.getProperties() );
    }

    @Override
    public void activate( GUID taskID, TriggerAction triggerAction )
    {
        // The action is stored before registering, so an event delivered right after registration
        // finds it set.
        this.triggerAction = triggerAction;
        this.taskID = taskID;
        registerListener();
    }

    /**
     * Register the ticket warning listener.
     */
    protected void registerListener()
    {
        HDTaskPlannerDataListener.addTicketWarningListener( this );
    }

    @Override
    public void deactivate()
    {
        // Cleared before unregistering, so an event arriving while the listener is being removed
        // returns early.
        triggerAction = null;
        unregisterListener();
    }

    /**
     * Unregister the ticket warning listener.
     */
    protected void unregisterListener()
    {
        HDTaskPlannerDataListener.removeTicketWarningListener( this );
    }

    @Override
    public void warningChanged( TicketVO ticketVO, WarningType warningType, WarningLevel newLevel )
    {
        if( triggerAction == null )
        {
            // deactivated
            return;
        }

        GUID currentUser;
        // The execution's owner takes precedence; the current user is the fallback when there is
        // no execution or it has no owner.
        TaskExecution taskExecution = getTaskExecution();
        if( taskExecution != null && taskExecution.getOwnerId() != null )
        {
            // ignore the current user and instead use the task-execution owner
            currentUser = taskExecution.getOwnerId();
        }
        else
        {
            currentUser = UserManager.getInstance().getCurrentUserAccountID();
        }

        // For the rest of the block the chosen user is current, so the access check and
        // getCurrentUserAccount below act as that user; the scope is closed on every return.
        try( UserAccountScope scope = UserAccountScope.create( currentUser ) )
        {
            if( !Status.isOpenStatus( ticketVO.getStatusID() ) )
            {
                HDLogger.debug( "TicketWarningTrigger: ignoring closed ticket in tp : " + ticketVO.getID() );
                return;
            }
            try
            {
                // non-readable tickets may end up here, but we cannot accept this
                TicketManager.getReader().getTicket( ticketVO.getID() );
            }
            catch( AccessDeniedException exc )
            {
                HDLogger.debug( "TicketWarningTrigger: ignoring ticket we don't have access to in tp : " + ticketVO.getID() );
                return;
            }

            HDLogger.debug( "TicketWarningTrigger: got warning change in tp for ticket " + ticketVO.getID()
                + ": " + warningType + ", " + newLevel );

            // A null warningType or a different type ends processing without running the action.
            if( warningType != null && warningType.name().equals( typeFilter ) )
            {
                // "any" accepts every level, including null; otherwise the level name must equal
                // thresholdFilter exactly.
                if( ( newLevel != null && newLevel.name().equals( thresholdFilter ) )
                    || ACTION_CHANGE_OF_ANY_KIND.equals( thresholdFilter ) )
                {
                    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
                    if( user != null )
                    {
                        // The action runs only if the ticket passes the configured field filters
                        // for this user.
                        if( filterChecker.check( getServerValuesConnector(), ticketVO, user ) )
                        {
                            Map<String, String> props = fillPlaceholders( ticketVO );
                            // Only "attention" uses a type-specific color key such as
                            // "ticketwarning.color.<type>.attention". Other non-null levels use
                            // "ticketwarning.color.<level>", and a null level sets no color.
                            if( newLevel == WarningLevel.attention )
                            {
                                props.put( PLACEHOLDER_WARNING_COLOR,
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg(
                                        "ticketwarning.color." + warningType.name() + "." + newLevel.name() ) );
                            }
                            else if( newLevel != null )
                            {
                                props.put( PLACEHOLDER_WARNING_COLOR,
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ticketwarning.color."
                                        + newLevel.name() ) );
                            }
                            props.put( PLACEHOLDER_WARNING_TYPE,
                                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ticketwarning.type."
                                    + warningType.name() ) );
                            // Only the "Ticket ID" value is trimmed, and only if the placeholder
                            // map has it.
                            String ticketIDProp = props.get( "Ticket ID" );
                            if( ticketIDProp != null )
                            {
                                props.put( "Ticket ID", ticketIDProp.trim() );
                            }
                            triggerAction.execute( props );
                        }
                    }
                    else
                    {
                        HDLogger.warn( "TicketWarningTrigger: no current user - no ticket list" );
                    }
                }
            }
        }
    }

    /**
     * May return null; warningChanged then falls back to the current user.
     */
    protected TaskExecution getTaskExecution()
    {
        return TaskPlanner.getInstance().getTaskExecution( taskID );
    }

    /**
     * Fill placeholder values for the given ticket.
     *
     * @param ticketVO the ticket for which placeholder values shall be filled
     * @return the map of placeholder values
     */
    protected Map<String, String> fillPlaceholders( TicketVO ticketVO )
    {
        return HDPlaceholderUtils.fillPlaceholderValuesFor( ticketVO );
    }

    /**
     * @return the server value connector to be used by the filter
     */
    protected ServerValuesConnector getServerValuesConnector()
    {
        // Looked up on each filter check, not cached.
        return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
    }
}
