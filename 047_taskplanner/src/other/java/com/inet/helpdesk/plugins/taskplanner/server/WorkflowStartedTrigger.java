/*
 * Runs its task's action shortly after a matching workflow start. activate stores the action and
 * registers this trigger with the factory's fan-out list, and deactivate clears the action and
 * unregisters it.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Trigger that fires when a workflow is started, optionally only for a specific workflow.
 */
public class WorkflowStartedTrigger implements Trigger, WorkflowListener
{

    /**
     * Sentinel for an unfiltered trigger; createInstanceFrom uses it for a blank filter.
     */
    public static int FILTER_ANY_WORKFLOW = -1;

    static int ACTION_EXECUTION_DELAY = 3000; // 3 seconds

    private TriggerAction triggerAction;

    private int workflowId;

    /**
     * @param workflowFilter the workflow to check for, -1 = no filter
     */
    public WorkflowStartedTrigger( int workflowFilter )
    {
        super();
        workflowId = workflowFilter;
    }

    /**
     * @return workflow id, -1 = no filter
     */
    public int getWorkflowId()
    {
        return workflowId;
    }

    @Override
    public void activate( GUID taskID, TriggerAction action )
    {
        triggerAction = action;
        WorkflowStartedTriggerFactory.addListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate()
    {
        triggerAction = null;
        WorkflowStartedTriggerFactory.removeListener( this );
    }


    @Override
    public void workflowStarted( int ticketId, int workflowModel )
    {
        if ( workflowId == FILTER_ANY_WORKFLOW || workflowModel == workflowId )
        {
            // Captured before scheduling, so the delayed task still has an action even if
            // deactivate nulls the field in the meantime.
            final TriggerAction action = triggerAction;
            if ( action != null )
            {
                // Each match gets its own Timer, and cancel ends the timer's thread once the
                // action has returned. Two quick matching starts run the action twice, each about
                // ACTION_EXECUTION_DELAY ms after its own event.
                Timer timer = new Timer( "runTrigger" );
                timer.schedule( new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        action.run();
                        timer.cancel();
                    }
                }, ACTION_EXECUTION_DELAY );
            }
        }
    }

}
