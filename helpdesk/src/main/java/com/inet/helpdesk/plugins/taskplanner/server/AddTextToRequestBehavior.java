package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecutionContext;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskExecutionException;

import java.util.List;

/**
 * Contains common behavior to add text to a request.
 */
public class AddTextToRequestBehavior {

    public static final String PROPERTY_AUTOTEXT = "AutoText";

    public static final String PROPERTY_INQUIRY_OR_LATEST = "InquiryOrLatest";

    public static final String PROPERTY_VALUE_INQUIRY = "inquiry";

    public static final String PROPERTY_VALUE_LATEST = "latest";

    public static final String PROPERTY_PREFIX = "AutoTextPrefix";


    /**
     * Inserts the autotext to a request.
     *
     * @param autotextInfo the text
     * @param delim the delimiter of the autotext
     * @param initialReaStepID the id of the reastep to insert the autotext
     * @param chosenAutoText the autotext object
     * @param ticketId the id of the ticket
     * @throws TaskExecutionException
     */
    public void addAutoTextToReastep(String autotextInfo, String delim, int initialReaStepID, AutoTextVO chosenAutoText, int ticketId, GUID taskID)
            throws TaskExecutionException {
        // The text is read and written under this lock, so both are serialized with other code
        // holding the same lock.
        synchronized (HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK) {
        ReaStepTextVO reaStepText;
        try {
            reaStepText = TicketManager.getReader().getReaStepText(initialReaStepID);
        } catch (AccessDeniedException e) {
            // If the user does not have access to the reastep the autotext cannot be added, but the execution is not an error
            HDLogger.warn("Access denied when reading ReaStepText " + initialReaStepID + ": " + e.getMessage());
            return;
        }
        AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);
        // Placeholders are resolved against this ticket and the target reastep, so the same
        // autotext can give different text per ticket.
        autotextInfo = autoTextManager.fillPlaceholders(autotextInfo, ticketId, initialReaStepID);

        if (autotextInfo != null) {
            // The cursor marker has no meaning in stored text, so it is removed.
            autotextInfo = autotextInfo.replace("{cursor.position}", "");
        }

        String oldPreview = reaStepText.getText();
        String contentText = chosenAutoText.getContentText();

        String newPreview;
        boolean             needsSettingToHtml = false;
        // The plain-text path is taken only when neither the stored text nor the autotext content
        // is HTML. The autotext is converted to text and appended after a blank line, so plain
        // text stays plain.
        if (!reaStepText.hasHtmlContent() && !contentText.startsWith("<html>")) {
            newPreview = oldPreview + "\n\n" + HtmlConverter.html2text(autotextInfo);
        } else {
            // HTML path: insert before the last "</body>" so the new text stays inside the body,
            // or at the very end if there is none. Example: "<html><body>A</body></html>" has
            // "</body>" at 13, giving "<html><body>A" + delim + autotext + "</body></html>".
            int index = oldPreview.length();
            int lastIndexOfBody = oldPreview.lastIndexOf("</body>");
            if (lastIndexOfBody != -1) {
                index = lastIndexOfBody;
            }
            StringBuilder newPreviewSB = new StringBuilder(oldPreview);
            newPreviewSB.insert(index, autotextInfo);
            // Both inserts use the same index, so this second insert ends up in front of the
            // autotext. Swapping the two lines would put the delimiter after it.
            newPreviewSB.insert(index, delim);
            newPreview = newPreviewSB.toString();
            // make sure content tpe is set correctly
            needsSettingToHtml = true;
        }

        // The update runs with this task's id in FIELD_TASKPLANNER_TASKID.
        // isSelfTriggerEditStep compares against that value to spot changes this task made
        // itself.
        try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID)) {
            ReaStepTextVO newText = ReaStepTextVO.of(newPreview, needsSettingToHtml);
            TicketManager.getManipulator().updateReaStepText(initialReaStepID, newText, ExtensionArguments.create());
        }
        }
    }

    /**
     * Gets the autotext object from the helpdesk or throws an exception if there is no autotext with the given label.
     *
     * @param autoTextManager
     *          Used to get available autotexts.
     * @param ticketId
     *          Autotexts are context sensitive. The current ticketId is used to determine the correct context in which
     *          available autotexts are being gathered.
     * @param reaStepId
     *          Autotexts are context sensitive. The current reaStepId is used to determine the correct context in which
     *          available autotexts are being gathered.
     * @param autotextLabel
     *          Label of the autotext getting searched for
     * @return
     *          The first autotext whos label equals the provided autotextLabel.
     * @throws TaskExecutionException
     */
    public AutoTextVO findAutoText(AutoTextManager autoTextManager, int ticketId, int reaStepId, String autotextLabel)
            throws TaskExecutionException {
        return findAutoText(autoTextManager, ticketId, reaStepId, autotextLabel, null);
    }

    /**
     * Gets the autotext object from the helpdesk or throws an exception if there is no autotext with the given label.
     *
     * @param autoTextManager
     *          Used to get available autotexts.
     * @param ticketId
     *          Autotexts are context sensitive. The current ticketId is used to determine the correct context in which
     *          available autotexts are being gathered.
     * @param reaStepId
     *          Autotexts are context sensitive. The current reaStepId is used to determine the correct context in which
     *          available autotexts are being gathered.
     * @param autotextLabel
     *          Label of the autotext getting searched for.
     * @param taskID
     *          The ID of the task if the autoText is searched for a TaskPlanner task generated reaStep
     * @return
     *          The first autotext whos label equals the provided autotextLabel.
     * @throws TaskExecutionException
     */
    public AutoTextVO findAutoText(AutoTextManager autoTextManager,
                                      int ticketId,
                                      int reaStepId,
                                      String autotextLabel,
                                      GUID taskID)
            throws TaskExecutionException {
        List<AutoTextVO> autoTexts;
        // system tasks use the autotexts for TaskPlanner system tasks;
        // isSystemTask also checks that a task with that Id exists
        if (isSystemTask(taskID)) {
            autoTexts = autoTextManager.getAutoTextsForTaskPlannerSystemTasks(ticketId, reaStepId);
        } else {
            autoTexts = autoTextManager.getAutoTexts(ticketId, reaStepId, null, false);
        }

        // A null or empty list fails the task instead of skipping silently.
        if (autoTexts == null || autoTexts.size() == 0) {
            HDLogger.error("No autotexts found!");
            throw new TaskExecutionException(new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoAutotexts")));
        }

        // The first exact, case-sensitive label match wins, so duplicate labels after the first
        // are never used.
        for (AutoTextVO autoText : autoTexts) {
            if (autoText.getLabel().equals(autotextLabel)) {
                return autoText;
            }
        }

        HDLogger.error("No autotext '" + autotextLabel + "' found!");
        throw new TaskExecutionException(new IllegalStateException(
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoAutotextFound",
                                                         autotextLabel)));
    }

    /**
     * Check if TaskID belongs to a system task
     * @param taskID
     *          taskID is nullable and will be checked if the task is a systemTask
     * @return
     *          true if taskID belongs to a system task and the task can be found
     */
    protected boolean isSystemTask(GUID taskID){
        // A null id comes from the overloads without a task, which always use the ordinary
        // autotexts.
        if(taskID == null){
            return false;
        }
        try{
            TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition(taskID);
            return taskDefinition != null && taskDefinition.isSystemTask();
        } catch(IllegalStateException e){
            return false;
        }

    }


    /**
     * Calculates reastep id for the autotext (The id of the reastep creating the autotext).
     *
     * @param ticket
     *          Ticket for which we are analyzing the ticket
     * @param addToInquiry
     *          true if the autotext is added to the inquiry, false otherwise.
     * @return the found reastep id
     */
    public int determineReaStepId(TicketVO ticket, boolean addToInquiry) throws TaskExecutionException {
        return determineReaStepId(ticket, addToInquiry, null);
    }
    /**
     * Calculates reastep id for the autotext (The id of the reastep creating the autotext).
     *
     * @param ticket
     *          Ticket for which we are analyzing the ticket
     * @param addToInquiry
     *          true if the autotext is added to the inquiry, false otherwise.
     * @param taskID
     *          The id of the task. Used to prevent endless self triggering
     * @return the found reastep id
     */
    public int determineReaStepId(TicketVO ticket, boolean addToInquiry, GUID taskID) throws TaskExecutionException {
        int reaStepId;
        if (addToInquiry) {
            // The inquiry is always the initial reastep. This branch has no self-trigger check.
            reaStepId = ticket.getInitialReaStepID();
        } else {
            List<ReaStepVO> reaStepsForTicket;
            try {
                reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket(ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS);
            } catch (AccessDeniedException e) {
                // without access to the reasteps no target reastep can be determined
                HDLogger.warn("Access denied when reading ReaSteps for ticket " + ticket.getID() + ": " + e.getMessage());
                throw new TaskExecutionException(e);
            }
            // The first entry of the list is taken as the target. An empty list throws
            // IndexOutOfBoundsException here.
            ReaStepVO rs = reaStepsForTicket.get(0);
            // check if it was from us: we created that reastep => can't generate autotext to reastep we just created!
            if (isSelfTriggerEditStep(rs, taskID) && !isCurrentExecutionManual()) {
                throw new TaskExecutionException(new IllegalStateException("Endless loop detected for ticket-change-trigger"));
            }

            // A step that belongs to a group is replaced by the group's main reastep, so the text
            // goes there.
            Integer mainReaStepID = rs.getValue(ReaStepVO.FIELD_GROUP_REASTEP);
            if (mainReaStepID != null) {
                try {
                    rs = TicketManager.getReader().getReaStep(mainReaStepID);
                } catch (AccessDeniedException e) {
                    // without access to the main reastep no target reastep can be determined
                    HDLogger.warn("Access denied when reading ReaStep " + mainReaStepID + ": " + e.getMessage());
                    throw new TaskExecutionException(e);
                }
            }
            reaStepId = rs.getID();
        }
        return reaStepId;
    }

    /**
     * Check reastep was triggered by us
     *
     * @param step       reastep to check
     * @param taskID     taskID
     * @return true if we triggered this step
     */
    private boolean isSelfTriggerEditStep(ReaStepVO step, GUID taskID) {
        // Only steps with action id -22 are checked. A null task id or step is never a self
        // trigger.
        if (taskID == null || step == null || step.getActionID() != Actions.AKTION_EDIT_REASTEP_TEXT) {
            return false;
        }
        GUID stepTaskId = step.getValue(ReaStepVO.FIELD_TASKPLANNER_TASKID);
        // A step without a stored task id gives false.
        return taskID.equals(stepTaskId);
    }

    /**
     * Protected so subclasses can supply the manual-run state.
     */
    protected boolean isCurrentExecutionManual() {
        return TaskExecutionContext.isCurrentExecutionManual();
    }

}
