/*
 * Describes the workflow-started series to the task planner and builds WorkflowStartedSeries
 * instances from saved definitions. getInformation and getSummary both rely on the static
 * getWorkflows/createWorkflowSelectField pair, which reads every workflow from tblWorkFlows. That
 * pair fills a selection list whose first entry means "any", and it also fills an id-to-name map.
 * The trigger factory reuses the same pair and the PROPERTY_WORKFLOW_FILTER key, so series and
 * trigger definitions store the filter the same way. Only a logged-in supporter sees the series as
 * available.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.workflowstarted;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkflowStartedSeriesFactory extends SeriesFactory<WorkflowStartedSeries> {
	
	public static final String EXTENSION_NAME = "series.helpdesk.workflow-started";
	/**
	 * Definition property that holds the chosen workflow id as a decimal string, or "" for any
	 * workflow.
	 */
	public static final String PROPERTY_WORKFLOW_FILTER = "workflowFilter";
	
	/**
	 * Sorting by name gives the select list its display order.
	 */
	private static final String SQL_GET_WORKFLOWS = "SELECT * FROM tblWorkFlows ORDER BY WorkFlowBez";

	
	/**
	 * Id-to-name cache filled as a side effect of getInformation; getSummary looks names up here
	 * and reloads the cache when a name is missing.
	 */
	private Map<Integer, String> workflows = new HashMap<>();
	
	public WorkflowStartedSeriesFactory() {
		super(EXTENSION_NAME);
	}

	@Override
	public SeriesInfo getInformation(@Nullable GUID taskID) {
		ArrayList<Field> fields = new ArrayList<>();
		createWorkflowSelectField(fields, workflows);
		URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/startworkflow_series_32.png");
		return new SeriesInfo(getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedSeries.name"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedSeries.description"), iconURL, "taskplanner.series.workflow-started", fields);
	}

	protected static ConnectionFactory getConnectionFactory() {
        return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    }
	
	/**
	 * The result always starts with the "any" entry keyed "", followed by one entry per row keyed
	 * by the id as text; a row (3, "Onboarding") becomes key "3". On SQLException the error is
	 * logged and whatever was read so far is returned.
	 */
	public static ArrayList<LocalizedKey> getWorkflows(){
		final ArrayList<LocalizedKey> values = new ArrayList<>();
		values.add(new LocalizedKey("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowFilter.any")));
		final ConnectionFactory f = getConnectionFactory();
		// Try-with-resources closes the result set, statement and connection in reverse order,
		// even on error.
		try (Connection connection = f.getConnection();
			PreparedStatement st = connection.prepareStatement(SQL_GET_WORKFLOWS);
			ResultSet rs = st.executeQuery()){
			while(rs.next()) {
				int wfid = rs.getInt("WfmID");
				String wfName = rs.getString("WorkFlowBez");
				values.add(new LocalizedKey("" + wfid, wfName));
			}
		} catch (SQLException e) {
			HDLogger.error(e);
		}
		return values;
	}

	/**
	 * The map is only added to and never cleared, so names of workflows removed from the table
	 * stay in it. The field defaults to "", the same value the series and trigger read as any
	 * workflow.
	 */
	public static void createWorkflowSelectField(ArrayList<Field> fields, Map<Integer, String> workflows) {
		
		final ArrayList<LocalizedKey> values = getWorkflows();
		values.forEach(wf -> {
			// Skips the "any" entry, whose key "" could not be parsed as an Integer.
			if(wf.getKey().trim().length() > 0)
				workflows.put(Integer.valueOf(wf.getKey()), wf.getDisplayName());
		});
		final SelectField selectField = new SelectField(PROPERTY_WORKFLOW_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowFilter"), values);
		selectField.setValue("");
		fields.add(selectField);
	}

	/**
	 * Accepts every definition without checks.
	 */
	@Override
	public void validate(@Nonnull SeriesDefinition definition, GUID taskID) throws ValidationException {
	}

	@Override
	public SummaryInfo getSummary(@Nonnull SeriesDefinition definition) {
        List<SummaryEntry> summary = new ArrayList<>();
        // No default here: a null or blank filter takes the unfiltered label.
        String s = definition.getProperties().get(PROPERTY_WORKFLOW_FILTER);
        if(s != null && !s.trim().isEmpty()) {
        	// An id that is still not in the cache after reloading gives a null name for the message.
        	String workflowName = workflows.get(Integer.valueOf(s));
        	if(workflowName == null) {
        		// Reloads only to refresh the cache; the field list is thrown away. After a
        		// restart the map is empty until getInformation runs, so filter "3" triggers a
        		// reload here.
        		createWorkflowSelectField(new ArrayList<>(), workflows);
        		workflowName = workflows.get(Integer.valueOf(s));
        	}
        	// The entry has an empty label and carries the whole text in its value.
        	summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedSeriesSummaryInfoLabel.filtered", workflowName)));
        } else {
        	summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowStartedSeriesSummaryInfoLabel")));
        }
        return new SummaryInfo(summary);
	}

	@Override
	protected WorkflowStartedSeries createInstanceFrom(@Nonnull SeriesDefinition definition, GUID taskID) {
		// The task id becomes the series GUID that the data listener uses for lookup and cleanup.
		return new WorkflowStartedSeries(taskID, definition);
	}

	@Nonnull
	public Set<String> getKeys(@Nonnull SeriesDefinition definition){
        Set<String> result = new HashSet<>();
        result.add("Ticket ID");
        return result;
    }
	
	@Override
	public boolean isAvailable() {
        // Without a current user the series is unavailable; otherwise it needs supporter rights.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
	}
}
