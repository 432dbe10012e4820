/*
 * Trigger that fires a task when one of its configured ticket actions runs on a ticket, reusing
 * the ticket handling inherited from StatusChangeTrigger. The constructor resolves the saved
 * action labels into action ids once; activate stores the trigger action and registers with
 * HDTaskPlannerDataListener, and deactivate clears it and unregisters. For each action event,
 * handleTicketAction reads the first added step under the task owner's account, or the current
 * user's when there is no owner. If the action id is configured, it passes the single ticket to
 * ticketsChanged under that same account.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.statuschange;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TaskPlannerTicketActionListener;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Trigger which fires when one of the configured actions is executed on a ticket.
 *
 *
 */
public class TicketActionTrigger extends StatusChangeTrigger implements TaskPlannerTicketActionListener {

    /**
     * Fixed at construction; configured labels that match no current action key are left out and
     * never fire.
     */
    private final List<Integer> actionIds;
    /**
     * Kept to look up the task execution and its owner for each event.
     */
    private GUID taskID;


    /**
     * inits the trigger with the given definition and the task ID
     * @param definition the trigger definition
     * @param taskID the task ID
     */
    public TicketActionTrigger(TriggerDefinition definition, GUID taskID) {
        // The inherited trigger gets an empty status list; this trigger selects tickets by action
        // id instead.
        super(definition, new ArrayList<>(), taskID);
        this.taskID = taskID;
        String actionsString = definition.getProperties().get(StatusChangeTriggerFactory.PROPERTY_ACTION_TO_TRIGGER_ON);
        FilterableFieldListGenerator generator = FilterableFieldListGenerator.getInstance();
        ArrayList<DataEntry> actionKeys = generator.getActionKeys();
        // Labels are stored joined by ";", e.g. "Close;Reopen", and each is matched to an action
        // key label to get its numeric id.
        String[] actionsArray = actionsString.split(";");
        List<String> actionList = Arrays.asList(actionsArray);
        actionIds = actionKeys.stream().filter(e->actionList.contains(e.getLabel())).map(e->Integer.valueOf(e.getValue())).collect(Collectors.toList());
    }

    @Override
    public void activate(final GUID taskGUID, Trigger.TriggerAction triggerAction) {
        // Stored before registering, because handleTicketAction ignores events while triggerAction
        // is null.
        this.triggerAction = triggerAction;
        registerListener();
    }

    @Override
    protected void registerListener() {
        HDTaskPlannerDataListener.addTicketActionListener(this);
    }

    @Override
    public void deactivate() {
        // Cleared so that events still arriving during unregistration are ignored.
        triggerAction = null;
        unregisterListener();
    }

    @Override
    protected void unregisterListener() {
        HDTaskPlannerDataListener.removeTicketActionListener( this );
    }

    @Override
    public void handleTicketAction(OperationChangedTicket operationChangedTicket, ActionVO actionVO, MutableReaStepData mutableReaStepData)
    {

        List<OperationNewReaStep> addedReaSteps = operationChangedTicket.getAddedReaSteps();
        String text = "";
        boolean isHtml = false;
        ReaStepVO reaStep = null;
        ReaStepTextVO reaText = null;

        // The task owner decides whose permissions are used both for reading the step and for the
        // ticket handling below.
        TaskExecution execution = getTaskExecutionFor( taskID );
        GUID currentUser;
        if ( execution != null && execution.getOwnerId() != null) {
            currentUser = execution.getOwnerId();
        }
        else {
            currentUser = UserManager.getInstance().getCurrentUserAccountID();
        }

        // Only the first added step is used for the text, HTML flag, step and step text.
        if (addedReaSteps.size() > 0) {
            text = addedReaSteps.get(0).getText().getText();
            isHtml = addedReaSteps.get(0).getText().hasHtmlContent();

            int reaStepId = addedReaSteps.get(0).getReaStepId();

            // read the reaSteps with the account of the task owner
            try(UserAccountScope scope = UserAccountScope.create(currentUser)) {
                reaStep = TicketManager.getReader().getReaStep(reaStepId);
                reaText = TicketManager.getReader().getReaStepText(reaStepId);
            } catch (AccessDeniedException exc) {
                // If the owner may not read the step, the event is dropped and the task does not
                // fire.
                return;
            }

        }

        int actionId = actionVO.getId();
        int ticketId = operationChangedTicket.getTicketId();

        // An inactive trigger does nothing, although the step has already been read above.
        if (triggerAction == null) {
            return;
        }

        // Only configured actions fire; any other action is ignored.
        if (actionIds.contains(actionId)) {
            ActionVO managedAction = ActionManager.getInstance().get(actionId);

            // we want to have write access on the tickets, so we switch the usersAccount, if necessary.
            try(UserAccountScope scope = UserAccountScope.create(currentUser)) {
                // The inherited handling takes a list, so one holding just this ticket id is built
                // together with the looked-up action and the step data.
                ticketsChanged(new ArrayList<Integer>()
                {{
                    add(ticketId);
                }}, managedAction, reaStep, reaText, mutableReaStepData, text, isHtml);
            }
        }
    }

}
