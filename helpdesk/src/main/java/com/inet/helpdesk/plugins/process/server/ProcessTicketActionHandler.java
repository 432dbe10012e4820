/*
 * Translates virtual next-task action IDs into the process link they stand for, and advances the
 * ticket's process task. actionPerformed returns IDs below 1000 unchanged. For higher IDs it loads
 * the ticket's actions and the current process and task through the DB accessor, rebuilds the
 * sorted list of outgoing links and picks one by index. It then records a step naming the
 * transition and stores the link's target as the ticket's current task.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.shared.Constants;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinitionImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessTicketActionHandler implements TicketActionHandler
{

    /**
     * Source of the ticket's current process and task, and where the new current task is written.
     */
    private final DBAccessor db;

    /**
     * Must be set through the setter before actionPerformed gets an ID of 1000 or more, since that
     * path calls it directly.
     */
    private TicketDataConnector ticketDataConnector;

    public ProcessTicketActionHandler( DBAccessor db )
    {
        this.db = db;
    }

    public void setTicketDataConnector( TicketDataConnector ticketDataConnector )
    {
        this.ticketDataConnector = ticketDataConnector;
    }
    
    /**
     * Maps a virtual next-task action (ID 1000+) back to the linked action and moves the ticket to the linked task.
     */
    @Override
    public int actionPerformed( int ticketId, int actionId ) throws IOException
    {
        int taskId = actionId;
        int result = actionId;
        // IDs below 1000 are real actions and leave the process untouched.
        if( taskId >= 1000 )
        {
            taskId = taskId - 1000;
            try
            {
                // Actions are read in the supporter context; they give both the numbering base and
                // the list that isNumbered checks.
                ArrayList<Action> actions = ticketDataConnector
                        .getTicketActions( ticketDataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE ), false );
                ProcessDataVO process = db.getCurrentProcessForTicket( ticketId );
                // Without a process or a current task there is nothing to map, so the virtual ID
                // itself is returned.
                if( process == null )
                    return result;
                TaskVO task = db.getCurrentTaskForTicket( ticketId );
                if( task == null )
                    return result;
                // Recomputes the filter's numbering base, the highest ID below 1000 among the
                // ticket's actions that the current task allows; e.g. action 1008 with maxId 7 gives
                // index 1, the second link.
                int maxId = Integer.MIN_VALUE;
                List<LinkVO> nextTasks = new ArrayList<LinkVO>();
                for( int i = 0; i < actions.size(); i++ )
                {
                    Action a = actions.get( i );
                    int aId = a.getId();
                    if( aId < 1000 && task.getActions().stream().anyMatch( t -> t.getId() == aId ) )
                    {
                        maxId = Math.max( maxId, aId );
                    }
                }
                // With no allowed action below 1000 the base is 0, so action 1002 picks index 2.
                if( maxId == Integer.MIN_VALUE )
                    maxId = 0;
                taskId = taskId - maxId;

                List<LinkVO> activeLinks = process.getLinks();
                for( LinkVO link : activeLinks )
                {
                    // Only links leaving the current task whose action was numbered take part, so
                    // the index counts over the same links the filter offered.
                    if( link.getFromTask().equals( task.getName() ) && isNumbered( actions, task, link.getActionId() ) )
                    {
                        nextTasks.add( link );
                    }
                }
                // Sorting by target task name fixes the order the index counts in;
                // Collections.sort is stable, so links to the same target keep their order from
                // the process.
                Collections.sort( nextTasks, new Comparator<LinkVO>()
                {

                    @Override
                    public int compare( LinkVO o1, LinkVO o2 )
                    {
                        return o1.getToTask().compareTo( o2.getToTask() );
                    }
                } );
                // The index must fall inside this sorted list; the chosen link's action becomes
                // the returned real action ID.
                LinkVO link = nextTasks.get( taskId );
                result = link.getActionId();

                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                // The step text shows the transition as "From -> To".
                ReaStepDefinition definition = new ReaStepDefinitionImpl( -18, link.getFromTask() + " -> " + link.getToTask() );
                try
                {
                    ticketDataConnector.addRealisierung( ticketId, definition, HDUsersAndGroups.getUserID( currentUserAccount ), currentUserAccount.getDisplayName() );
                    // The task moves only after the step is recorded; if recording fails, the task
                    // stays but the linked action ID is still returned.
                    db.setCurrentTaskForTicket( ticketId, link.getToTask() );
                }
                catch( ServerDataException e )
                {
                    HDLogger.error( "failed to add reastep for " + ticketId + ", action ID: " + actionId );
                    HDLogger.error( "reason:" );
                    HDLogger.error( e );
                }
            }
            catch( ServerDataException e1 )
            {
                // Failures while loading the ticket or process are logged; if one happens before a
                // link is picked, the virtual ID is returned.
                HDLogger.error( e1 );
            }
        }
        return result;
    }

    /**
     * Whether the filter numbered the links of this action: it numbers them before it removes the actions that the
     * task does not allow, so such an action counts though it is no longer offered.
     */
    private static boolean isNumbered( List<Action> actions, TaskVO task, int actionId )
    {
        // An action the task neither allows nor always allows was numbered and then removed, so it
        // counts without being in the ticket's list.
        if( !Constants.ALWAYS_ALLOWED_ACTIONS.contains( actionId ) && task.getActions().stream().noneMatch( a -> a.getId() == actionId ) )
            return true;
        // Otherwise the action counts only if the ticket still offers it.
        for( Action a : actions )
        {
            if( a.getId() == actionId )
                return true;
        }
        return false;
    }
}
