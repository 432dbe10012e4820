package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Iterator;
import java.util.Map;

/**
 * A {@link Series} of the tickets for which a workflow was started, optionally filtered by the workflow.
 */
public class WorkflowStartedSeries implements Series
{

    private final GUID guid;

    /**
     * -1 accepts tickets from any workflow; any other value accepts only that workflow id.
     */
    private final int workflowId;

    /**
     * The last marker reported by the iterator. cleanUp passes it to the listener.
     */
    private long timeWhenIteratorFinished;

    /**
     * @param thisGuid The {@link GUID} which is an identifier of a {@link SeriesDefinition}
     * @param definition the definition of items
     */
    public WorkflowStartedSeries( GUID thisGuid, SeriesDefinition definition )
    {
        this.guid = thisGuid;
        // A missing property falls back to "", which gives -1. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String filter = (String)definition.getProperties()
                                          .getOrDefault( WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER, "" );
        if ( filter != null && filter.length() > 0 )
        {
            workflowId = Integer.valueOf( filter );
        }
        else
        {
            workflowId = -1;
        }
    }

    /**
     * Cleanup some data in the tasklistener for this definition series.
     *
     * @param isPreviewRun if true then the method has no effect.
     */
    @Override
    public void cleanUp( boolean isPreviewRun )
    {
        // Preview runs leave the listener data untouched. Only real runs clean up, up to the
        // recorded marker.
        if ( !isPreviewRun )
        {
            callCleanUp( guid, timeWhenIteratorFinished );
        }
    }

    protected void callCleanUp( GUID guid, long timeWhenIteratorFinished )
    {
        HDTaskPlannerDataListener.getRegisteredInstance().cleanUp( guid, timeWhenIteratorFinished );
    }

    @Override
    public Iterator<Map<String, String>> iterator()
    {
        TicketIterator.TicketListProvider ticketListProvider = new TicketIterator.TicketListProvider()
        {

            @Override
            public void registerIteratorFinished( long lastMarker )
            {
                // Remembered for the later cleanUp call.
                timeWhenIteratorFinished = lastMarker;
            }

            @Override
            public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long nextTime )
            {
                return WorkflowStartedSeries.this.getNextTicketAfter( nextTime );
            }
        };
        return new TicketIterator( ticketListProvider, getTicketsProviderMonitor() );
    }

    /**
     * Gets the next task for the given time taking the workflow filter into account.
     *
     * @param nextTicketTime the "getTicketsAfter" time threshold
     * @return the next Ticket event
     */
    private HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long nextTicketTime )
    {
        // The predicate accepts every workflow when the filter is -1; otherwise it needs an exact
        // id match.
        HDTaskPlannerDataListener.TicketEvent taskFromList = HDTaskPlannerDataListener.getRegisteredInstance()
                                                            .getNextWorkflowStartedTicketForTaskAfter( guid,
                                                                                                       nextTicketTime,
                                                                                                       workflowId -> this.workflowId == -1
                                                                                                                     || workflowId == this.workflowId );
        return taskFromList;
    }

    /**
     * To synchronize the data in the {@link #iterator()} this method instances should provide a synchronization
     * object.
     *
     * @return the object for synchronization
     */
    protected Object getTicketsProviderMonitor()
    {
        // The registered listener itself is the lock object handed to the TicketIterator.
        return HDTaskPlannerDataListener.getRegisteredInstance();
    }
}
