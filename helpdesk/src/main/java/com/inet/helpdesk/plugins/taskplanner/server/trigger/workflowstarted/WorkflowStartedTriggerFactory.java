/*
 * Describes the workflow-started trigger to the task planner and builds WorkflowStartedTrigger
 * instances from definitions, with a blank filter meaning any workflow. The factory is also
 * registered as a WorkflowListener, and it forwards each workflowStarted event to the triggers in
 * its own listener list. Triggers find that registered instance through the static
 * addListener/removeListener, which look it up in ServerPluginManager. The workflow field and the
 * summary text reuse the series factory's helpers and property key, so both extension types share
 * one workflow list and filter format.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.workflowstarted;

import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.taskplanner.server.series.workflowstarted.WorkflowStartedSeriesFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkflowStartedTriggerFactory extends TriggerFactory<Trigger> implements WorkflowListener {

	public static final String EXTENSION_NAME = "trigger.helpdesk.workflowstarted";

	/**
	 * Copy-on-write lets triggers register or unregister while workflowStarted iterates, because
	 * the iteration walks a snapshot.
	 */
	private List<WorkflowListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Id-to-name cache filled by getInformation and read by getSummary, which reloads it when a
	 * name is missing, as in the series factory.
	 */
	private Map<Integer, String> workflows = new HashMap<>();

	public WorkflowStartedTriggerFactory() {
		super(EXTENSION_NAME);
	}

	@Override
	public TriggerInfo getInformation(@Nullable GUID taskID) {
		URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/startworkflow_32.png");
		ArrayList<Field> fields = new ArrayList<>();
		// Same select field and property key as the series, so the filter value format is
		// identical.
		WorkflowStartedSeriesFactory.createWorkflowSelectField(fields, workflows);
		return new TriggerInfo(EXTENSION_NAME,
				HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.name"),
				HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.desc"),
				iconURL, "taskplanner.trigger.workflow-started", fields, HDPlaceholders.getHDPlaceholderKeys());
	}

	@Override
	public void validate(@Nonnull TriggerDefinition definition, GUID taskID) throws ValidationException {
	}

	@Override
	public SummaryInfo getSummary(@Nonnull TriggerDefinition definition) {
        List<SummaryEntry> summary = new ArrayList<>();
        String s = definition.getProperties().get(WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER);
        if(s != null && !s.trim().isEmpty()) {
        	String workflowName = workflows.get(Integer.valueOf(s));
        	if(workflowName == null) {
        		// A throwaway field list is passed in, so only the name cache gets refreshed.
        		WorkflowStartedSeriesFactory.createWorkflowSelectField(new ArrayList<>(), workflows);
        		workflowName = workflows.get(Integer.valueOf(s));
        	}
        	summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.summary.label"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.summary.desc.filtered", workflowName)));
        } else {
        	summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.summary.label"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedTrigger.summary.desc")));
        }
        return new SummaryInfo(summary);
	
	}

	@Override
	public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition definition) {
		// Delegates to the base behaviour unchanged.
		return super.getNextExecutionTimes(definition);
	}

	@Override
	protected Trigger createInstanceFrom(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) {
		String workflowIdString = definition.getProperties().getOrDefault(WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER, "");
		int workflowId;
		// A value made only of spaces also counts as no filter here, because it is trimmed before
		// the check.
		if(workflowIdString != null && !workflowIdString.trim().isEmpty()) {
			workflowId = Integer.valueOf(workflowIdString);
		} else {
			workflowId = WorkflowStartedTrigger.FILTER_ANY_WORKFLOW;
		}
		return new WorkflowStartedTrigger(workflowId);
	}

	public static WorkflowStartedTriggerFactory getRegisteredInstance() {
		// Keeps only entries that are this factory type and returns the first of them, or null
		// when none is registered.
		List<WorkflowListener> ticketDataChangeListeners = ServerPluginManager.getInstance().get(WorkflowListener.class);
		ticketDataChangeListeners.removeIf(listener -> !(listener instanceof WorkflowStartedTriggerFactory));
		if(ticketDataChangeListeners.size() > 0) {
			return (WorkflowStartedTriggerFactory) ticketDataChangeListeners.get(0);	
		} else {
			return null;
		}
	}
	
	/**
	 * With no registered factory the listener is silently not added, and that trigger never fires.
	 */
	public static void addListener(WorkflowListener listener) {
		WorkflowStartedTriggerFactory factory = getRegisteredInstance();
		if(factory != null)
			factory.addSubListener(listener);
	}

	public static void removeListener(WorkflowListener listener) {
		WorkflowStartedTriggerFactory factory = getRegisteredInstance();
		if(factory != null)
			factory.removeSubListener(listener);
	}
	
	/**
	 * Instance-level registration used by the static helpers; adding the same listener twice makes
	 * it receive each event twice.
	 */
	public void addSubListener(WorkflowListener listener) {
		listeners.add(listener);
	}
	
	public void removeSubListener(WorkflowListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void workflowStarted(int ticketId, int workflowId) {
		// Listeners run synchronously in registration order on the caller's thread; a trigger only
		// schedules its delayed work here.
		listeners.forEach(listener -> listener.workflowStarted(ticketId, workflowId));
	}
	@Override
	public boolean isAvailable() {
        // Same availability rule as the series: a current user who is a supporter.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
	}
}
