package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.plugin.ServerPluginManager;

/**
 * Called when a workflow is started for a ticket; registered at the server plugin manager.
 */
public interface WorkflowListener
{
    /**
     * @param ticketId the ID of the ticket
     * @param workflowId the ID of the workflow
     */
    void workflowStarted( int ticketId, int workflowId );

    /**
     * Tells every registered listener that a workflow was started. A failing listener is logged and the others
     * still get the notice.
     * @param ticketId the ID of the ticket
     * @param workflowId the ID of the workflow
     */
    static void sendWorkflowStarted( int ticketId, int workflowId )
    {
        for( WorkflowListener listener : ServerPluginManager.getInstance().get( WorkflowListener.class ) )
        {
            try
            {
                listener.workflowStarted( ticketId, workflowId );
            }
            catch( RuntimeException ex )
            {
                HDLogger.error( ex );
            }
        }
    }
}
