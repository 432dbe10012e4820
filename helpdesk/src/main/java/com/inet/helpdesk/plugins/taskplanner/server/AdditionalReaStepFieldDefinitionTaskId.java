/*
 * Supplies the display for the task planner task id stored on reasteps, bound to that field in the
 * constructor. convertToDescriptions reads the id and looks up its task definition. If the
 * definition exists and the current user may see the task, it returns a description linking to it.
 * Otherwise supporters get the same icon without a link, and everyone else gets nothing. The task
 * planner is fetched through an overridable method.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a link to the displayed task within the reasteps
 */
public class AdditionalReaStepFieldDefinitionTaskId extends AdditionalReaStepFieldDefinition<GUID> {

    /**
     * Binds this definition to the same field key that convertToDescriptions reads from the step.
     */
    public AdditionalReaStepFieldDefinitionTaskId() {
        super(ReaStepVO.FIELD_TASKPLANNER_TASKID);
    }

    /**
     * Adds the icon together with the tooltip at the reasteps.
     * {@inheritDoc}
     */
    @Override
    public List<AdditionalReaStepFieldDescription> convertToDescriptions(ReaStepVO step, Set<Integer> availableStepsIds) {
        // Null, not an empty list, is returned whenever nothing should be displayed.
        if (step == null) {
            return null;
        }
        GUID taskId = step.getValue(ReaStepVO.FIELD_TASKPLANNER_TASKID);
        if (taskId == null) {
            return null;
        }
        // A null definition skips the access checks below and falls through to the supporter
        // branch.
        TaskDefinition taskDef = getTaskPlannerInstance().getTaskDefinition(taskId);
        ArrayList<AdditionalReaStepFieldDescription> list = new ArrayList<>();
        boolean hasAccessToTask = false;
        if (taskDef != null) {
            // Admin permission grants access to every task, while plain task planner permission
            // grants it only to tasks listed for the current user account.
            if (SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER_ADMIN)) {
                hasAccessToTask = true;
            } else if (SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER)) {
                List<GUID> userTaskIDs = getTaskPlannerInstance().getUserTaskIDs(UserManager.getInstance().getCurrentUserAccountID());
                if (userTaskIDs != null && userTaskIDs.contains(taskId)) {
                    hasAccessToTask = true;
                }
            }
        }
        // The link target is "taskplanner/" followed by the id, and the tooltip names the task.
        if (taskDef != null && hasAccessToTask) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("url", "taskplanner/" + taskId);
            attributes.put("iconclass", "icon-additionalreastepfield-taskplanner");
            attributes.put("title", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ticketlist.additionalreastepfield.tplink.title", taskDef.getName()));
            list.add(new AdditionalReaStepFieldDescription("externallink", attributes));
            return list;
        }

        // Without a definition or access, supporters still see the icon with a generic title but
        // no url. Other users, or no logged-in user, get null.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("iconclass", "icon-additionalreastepfield-taskplanner");
            attributes.put("title", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ticketlist.additionalreastepfield.tplink.applied"));
            list.add(new AdditionalReaStepFieldDescription("externallink", attributes));
            return list;
        }

        return null;
    }

    /**
     * Overridable so a subclass can supply a different TaskPlanner than the global instance.
     */
    protected TaskPlanner getTaskPlannerInstance() {
        return TaskPlanner.getInstance();
    }

}
