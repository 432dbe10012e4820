/*
 * Adjusts the action list of a ticket that is running a process, modifying the list passed in.
 * Actions the current task does not list are removed unless they are in ALWAYS_ALLOWED_ACTIONS.
 * For each process link that leaves the current task through an action, a continue variant naming
 * the target task is appended. Process and task come from the DBAccessor on each call, and if
 * either is missing the list is left unchanged.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.shared.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of extension point {@link TicketActionFilter} that is responsible for always adding or removing
 * different actions depending on current process and task.
 */
public class ProcessTicketActionFilter implements TicketActionFilter
{

    private final DBAccessor db;

    private I18nMessages msg =
            new I18nMessages("com.inet.helpdesk.plugins.process.server.i18n.LanguageResources", ProcessTicketActionFilter.class);

    /**
     * constructor
     */
    public ProcessTicketActionFilter( DBAccessor db )
    {
        this.db = db;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterActions( int ticketId, List<ActionVO> actions ) throws IOException
    {
        ProcessDataVO process = db.getCurrentProcessForTicket( ticketId );
        if( process == null )
        {
            // nothing to do because no process is assigned to ticket
            return;
        }
        TaskVO task = db.getCurrentTaskForTicket( ticketId );
        if( task == null )
        {
            // cannot find task ...
            return;
        }

        List<com.inet.helpdesk.plugins.process.model.ActionVO> allowedActions = task.getActions();

        List<NextTaskAction> actionsToAdd = new ArrayList<>();
        // The first pass only finds the highest id among the actions the task allows, so the added
        // continue actions can get ids above it.
        int maxId = Integer.MIN_VALUE;

        for( int i = 0; i < actions.size(); i++ )
        {
            ActionVO action = actions.get( i );

            boolean isAllowed = false;

            for( com.inet.helpdesk.plugins.process.model.ActionVO allowedAction : allowedActions )
            {
                if( allowedAction.getId() == action.getId() )
                {
                    isAllowed = true;
                    break;
                }
            }
            if( isAllowed )
            {
                maxId = Math.max( action.getId(), maxId );
            }

        }

        // Example: with no allowed action present the base is 0 and new ids start at 1000; if
        // allowed ids 3 and 12 are present they start at 1012.
        if( maxId == Integer.MIN_VALUE )
        {
            // we use as base 0 if there is no action that matches
            maxId = 0;
        }

        int nextTaskId = maxId + 1000; // add some safety margin to base ID

        // add continue-actions
        for( int i = actions.size() - 1; i >= 0; i-- )
        {
            // Walking backwards lets remove(i) drop the current entry without shifting entries
            // that are still to be visited.
            ActionVO action = actions.get( i );

            long actionId = action.getId();

            List<LinkVO> activeLinks = process.getLinks();

            for( LinkVO link : activeLinks )
            {
                // Links are matched before the removal check below, so an action removed for this
                // task can still produce a continue action when a link from this task uses its id.
                if( link.getActionId() == actionId && link.getFromTask().equals( task.getName() ) )
                {
                    String textSuffix = msg.getMsg( "ContinueWithTaskStep", link.getToTask() );
                    NextTaskAction ac = new NextTaskAction( action, textSuffix, link.getToTask() );
                    actionsToAdd.add( ac );
                }
            }

            // remove unavailable actions
            if( !Constants.ALWAYS_ALLOWED_ACTIONS.contains( (int)actionId ) )
            {
                // Ids in ALWAYS_ALLOWED_ACTIONS skip this check and stay even when the task does
                // not list them.
                boolean isAllowed = false;

                for( com.inet.helpdesk.plugins.process.model.ActionVO allowedAction : allowedActions )
                {
                    if( allowedAction.getId() == actionId )
                    {
                        isAllowed = true;
                        break;
                    }
                }
                if( !isAllowed )
                {
                    actions.remove( i );
                }
            }
        }

        // Sorting by target task name happens before ids are assigned, so ids rise in name order;
        // for example, links to Approve and Close with nextTaskId 1012 get 1012 and 1013.
        Collections.sort( actionsToAdd, new Comparator<NextTaskAction>()
        {
            @Override
            public int compare( NextTaskAction o1, NextTaskAction o2 )
            {
                return o1.getTaskName().compareTo( o2.getTaskName() );
            }
        } );

        for( NextTaskAction toAdd : actionsToAdd )
        {
            toAdd.setId( nextTaskId++ );
        }

        // Continue actions go after all surviving original actions, in the sorted order.
        actions.addAll( actionsToAdd );

    }


}
