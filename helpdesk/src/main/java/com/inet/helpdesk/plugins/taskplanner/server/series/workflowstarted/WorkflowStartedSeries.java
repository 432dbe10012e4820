/*
 * Turns "workflow started" ticket events into a task-planner series, with an optional filter on
 * one workflow id. The constructor reads the filter from the definition, and -1 stands for any
 * workflow. iterator() hands TicketIterator a provider that fetches the next matching event after
 * a marker from the registered HDTaskPlannerDataListener. The provider also records when the
 * iteration finished, and a later non-preview cleanUp passes that time back to the listener.
 * Iterate before cleanUp, or the time passed on is still 0.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.workflowstarted;

import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketIterator;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Iterator;
import java.util.Map;

public class WorkflowStartedSeries implements Series {
	
	
	/**
	 * Task id that keys both the event lookup and the cleanup in the data listener.
	 */
	private final GUID guid;

	/**
	 * Written only by the provider's registerIteratorFinished callback, so it stays 0 until an
	 * iteration reports its end.
	 */
	private long timeWhenIteratorFinished;
	private final int workflowId;

	public WorkflowStartedSeries(GUID guid, SeriesDefinition definition) {
		this.guid = guid;
		// A missing property falls back to "", which takes the else branch and means any workflow;
		// a non-numeric value makes Integer.valueOf throw NumberFormatException.
		String workflowIdString = definition.getProperties().getOrDefault(WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER, "");
		if(workflowIdString != null && workflowIdString.length() > 0) {
			workflowId = Integer.valueOf(workflowIdString);
		} else {
			workflowId = -1;
		}
	}

	@Override
	public void cleanUp(boolean previewOnly) {
		// Preview runs never pass the finish time on to the listener's cleanUp.
		if(!previewOnly) {
			callCleanUp(guid, timeWhenIteratorFinished);
		}
	}
	
	/**
	 * Overridable hook whose default delegates to the registered data listener.
	 */
	protected void callCleanUp(GUID guid, long timeWhenIteratorFinished) {
		HDTaskPlannerDataListener.getRegisteredInstance().cleanUp(guid, timeWhenIteratorFinished);
	}

	@Override
	public Iterator<Map<String, String>> iterator() {
		return new TicketIterator(new TicketIterator.TicketListProvider() {

			@Override
			public void registerIteratorFinished(long when) {
				timeWhenIteratorFinished = when;
			}

			@Override
			public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter(long lastMarker) {
				return WorkflowStartedSeries.this.getNextTicketAfter(lastMarker);
			}

		}, getTicketsProviderMonitor());
	}

	private HDTaskPlannerDataListener.TicketEvent getNextTicketAfter(long lastMarker) {
		// The lambda parameter is the event's workflow id while this.workflowId is the filter:
		// with filter 5 only events with id 5 pass, and with -1 every event passes.
		return HDTaskPlannerDataListener.getRegisteredInstance().getNextWorkflowStartedTicketForTaskAfter(guid, lastMarker,
				workflowId -> { 
					// -1 accepts any workflow
					return this.workflowId == -1 || workflowId == this.workflowId;
				}
		);
	}

	/**
	 * The registered listener that supplies the events is also the monitor object given to
	 * TicketIterator.
	 */
	protected Object getTicketsProviderMonitor() {
		return HDTaskPlannerDataListener.getRegisteredInstance();
	}

}
