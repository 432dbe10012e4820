/*
 * A task planner series that yields the tickets recorded when a matching process was started. The
 * task GUID and the "processFilter" property are fixed at construction. iterator() wraps the
 * registered HDTaskPlannerDataListener in a TicketIterator that pulls events one by one and
 * reports when iteration finished. cleanUp then passes that finish time to the listener as the
 * task's new lower bound, except in preview runs.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Iterator;
import java.util.Map;

public class ProcessStartedSeries implements Series {

    private final GUID guid;

    private final String processName;

    /**
     * Set by the iterator's provider when iteration ends; it stays 0 if cleanUp runs before any
     * iteration has finished.
     */
    private long timeWhenIteratorFinished;

    /**
     * Create a new instance that listens for the Creation of specific processes for the given
     * SeriesDefintion
     *
     * @param guid the task guid
     * @param definition the SeriesDefintion
     */
    public ProcessStartedSeries(GUID guid, SeriesDefinition definition) {
        this.guid = guid;
        // A missing filter property becomes the empty string, which matches every process.
        processName = definition.getProperties().getOrDefault("processFilter", "");
    }

    @Override
    public void cleanUp( boolean previewOnly ) throws Exception {
        // A preview run leaves the lower bound unchanged, so the same events are still delivered
        // to real runs.
        if (!previewOnly) {
            callCleanUp(guid, timeWhenIteratorFinished);
        }
    }

    /**
     * Call the cleanup method
     * 
     * @param guid
     * @param timeWhenIteratorFinished
     */
    protected void callCleanUp( GUID guid, long timeWhenIteratorFinished ) {
        // Calls getRegisteredInstance without a null check, so a registered listener instance is
        // required.
        HDTaskPlannerDataListener.getRegisteredInstance().cleanUp(guid, timeWhenIteratorFinished);
    }

    @Override
    public Iterator<Map<String, String>> iterator() {
        Iterator<Map<String, String>> it = new TicketIterator(new TicketIterator.TicketListProvider() {

            @Override
            public void registerIteratorFinished( long when ) {
                // Records the time the TicketIterator reports when it finishes, to be used by
                // cleanUp.
                timeWhenIteratorFinished = when;
            }

            @Override
            public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastMarker ) {
                return ProcessStartedSeries.this.getNextTicketAfter(lastMarker);
            }
        }, getTicketsProviderMonitor());
        return it;
    }

    private HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastMarker ) {
        // The filter accepts any process when processFilter is null or blank; otherwise the stored
        // name must equal it exactly, and a null name is compared as the string "null".
        return HDTaskPlannerDataListener.getRegisteredInstance()
                                        .getNextProcessStartedTicketForTaskAfter(guid, lastMarker,
                                                                                 processName -> this.processName == null
                                                                                                || this.processName.trim().isEmpty()
                                                                                                || this.processName.equals("" + processName));
    }

    /**
     * @return the internal object that the iterator synchronizes on
     */
    protected Object getTicketsProviderMonitor() {
        // The registered listener is returned so that iteration locks on the same monitor as the
        // listener's synchronized methods.
        return HDTaskPlannerDataListener.getRegisteredInstance();
    }
}
