package com.inet.helpdesk.plugins.taskplanner.server.trigger.emailreceived;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TaskPlannerTicketActionListener;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.statuschange.StatusChangeTrigger;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link com.inet.taskplanner.server.api.trigger.Trigger} for receiving email notifications when a {@link ActionVO}
 * is applied on ticket that was send to an email address.
 * <br>
 * It MUST have an compatible {@link EmailReceivedTriggerFactory}!
 */
public class EmailReceivedTrigger extends StatusChangeTrigger implements Trigger, TaskPlannerTicketActionListener {

  private final String subjectFilter;

  private final String senderFilter;

  private final String recipFilter;

  private final String bodyFilter;

  private GUID taskID;

  /**
   * Constructor.
   *
   * @param definition the trigger definition {@link #getDefinition()}
   * @param taskID the task GUID.
   */
  public EmailReceivedTrigger(TriggerDefinition definition, GUID taskID) {
    // will be called from EmailReceivedTriggerFactory.createInstanceFrom()
    super(definition, new ArrayList<>(), taskID);
    this.taskID = taskID;

    Map<String, String> props = definition.getProperties();
    // A missing property becomes "", which matches any value.
    this.subjectFilter = props.getOrDefault(EmailReceivedTriggerFactory.SUBJECT_FILTER, "");
    this.senderFilter = props.getOrDefault(EmailReceivedTriggerFactory.SENDER_FILTER, "");
    this.recipFilter = props.getOrDefault(EmailReceivedTriggerFactory.RECIPIENT_FILTER, "");
    this.bodyFilter = props.getOrDefault(EmailReceivedTriggerFactory.BODY_FILTER, "");
  }

  @Override
  public void handleTicketAction(OperationChangedTicket operationChangedTicket, ActionVO actionVO, MutableReaStepData mutableReaStepData) {
    // is there a new ReaStep ? Then get his info and check him with the filters
    List<OperationNewReaStep> addedReaSteps = operationChangedTicket.getAddedReaSteps();
    String text = "";
    boolean isHtml = false;
    int reaID = -1;
    if (addedReaSteps.size() > 0) {
      text = addedReaSteps.get(0).getText().getText(); // might be null
      isHtml = addedReaSteps.get(0).getText().hasHtmlContent();
      reaID = addedReaSteps.get(0).getReaStepId();
    }
    appliedAction(actionVO.getId(), operationChangedTicket.getTicketId(), mutableReaStepData, text, isHtml, reaID);
  }

  @Override
  protected TaskExecution getTaskExecutionFor(GUID taskID) {
    return TaskPlanner.getInstance().getTaskExecution(taskID);
  }

  /**
   * Only the first added rea step is checked. A reaID of -1 means no step was added, so the
   * stored-step lookup below is skipped and only the passed reaStepData is used.
   */
  private void appliedAction(int actionId, int ticketId, MutableReaStepData reaStepData, String text, boolean isHtml, int reaID) {
    if (triggerAction == null) {
      // when the action is not registered then nothing happens
      return;
    }

    // check if the e-mail was send from a specific account
    String sender = null;
    String recip = null;
    String subject = null;
    boolean isCreatingTicketFromAnIncomingEmail = false;
    ReaStepVO reaStep = null;
    ReaStepTextVO reaStepText = null;
    if (reaID != -1) {
      // Reads run under the task owner's account, or under the current account when there is no
      // execution or owner. An AccessDeniedException ends processing silently.
      TaskExecution execution = TaskPlanner.getInstance().getTaskExecution(taskID);
      GUID currentUser;
      if (execution != null && execution.getOwnerId() != null) {
        currentUser = execution.getOwnerId();
      } else {
        currentUser = UserManager.getInstance().getCurrentUserAccountID();
      }

      try (UserAccountScope scope = UserAccountScope.create(currentUser)) {
        reaStep = TicketManager.getReader().getReaStep(reaID);
        if (reaStep != null) {
          reaStepText = TicketManager.getReader().getReaStepText(reaID);
          recip = reaStep.getEmailReceiverAddresses();

          // action ids 5 and 4 create a ticket
          isCreatingTicketFromAnIncomingEmail = recip != null && !recip.isBlank()
              && (actionId == Actions.AKTION_AUTORISIEREN
                  || (actionId == Actions.AKTION_ANFRAGEN));

          // In the case of a ticket being created from an incoming email, get MutableReaStepData from the single ReaStep of the ticket
          if (isCreatingTicketFromAnIncomingEmail) {
            // For a ticket created from an email, the passed data is replaced by a copy of the
            // stored step's data, so sender, recipient and subject come from the email step.
            reaStepData = reaStep.getReaStepDataCopy();
          }
        }
      } catch (AccessDeniedException exc) {
        // If the current user does not have access to the ticket (e.g., regular user) nothing happens
        return;
      }
    }

    // action id -9 is the e-mail correspondence action
    if (actionId == Actions.AKTION_EMAIL_EMPFANGEN || isCreatingTicketFromAnIncomingEmail) {
      // sender is never assigned before this point, so it always comes from reaStepData here.
      if (sender == null) {
        sender = reaStepData.getOrDefault(ReaStepVO.FIELD_EMAIL_IN);
      }
      if (recip == null) {
        recip = reaStepData.getOrDefault(ReaStepVO.FIELD_EMAIL_AN);
      }
      if (subject == null) {
        subject = reaStepData.getOrDefault(ReaStepVO.FIELD_DESC);
      }
      if (text == null) {
        text = "";
      }
      // The filters are compared as case-insensitive substrings. An empty filter always matches,
      // so an unset filter accepts everything. Example: the filter "Invoice" matches the subject
      // "RE: invoice 12".
      final String bodyFilterText = bodyFilter != null ? bodyFilter : "";
      final String senderFilterText = senderFilter != null ? senderFilter : "";
      final String recipFilterText = recipFilter != null ? recipFilter : "";
      final String subjectFilterText = subjectFilter != null ? subjectFilter : "";
      // HTML is converted to plain text first, so the body filter is not matched against tags or
      // markup.
      String plainText = isHtml ? HtmlConverter.html2text(text) : text;

      if (plainText.toLowerCase().contains(bodyFilterText.toLowerCase())
          && sender.toLowerCase().contains(senderFilterText.toLowerCase())
          && recip.toLowerCase().contains(recipFilterText.toLowerCase())
          && subject.toLowerCase().contains(subjectFilterText.toLowerCase())) {
        // run only the current user can do
        TaskExecution execution = getTaskExecutionFor(taskID);
        GUID currentUser;
        if (execution != null && execution.getOwnerId() != null) {
          currentUser = execution.getOwnerId();
        } else {
          currentUser = UserManager.getInstance().getCurrentUserAccountID();
        }
        ActionVO actionVO = ActionManager.getInstance().get(actionId);

        try (UserAccountScope scope = UserAccountScope.create(currentUser)) {
            // ticketsChanged takes a list; here it always holds just this one ticket.
            ticketsChanged(new ArrayList<Integer>() {
              {
                add(ticketId);
              }
            }, actionVO, reaStep, reaStepText, reaStepData, text, isHtml);
          }
        }
      }
    }

  @Override
  public void activate(GUID taskGUID, TriggerAction triggerAction) {
    // triggerAction must be set before the listeners are registered. Otherwise, events arriving
    // right away would hit the null check and be dropped.
    this.triggerAction = triggerAction;
    registerListener();
  }

  @Override
  protected void registerListener() {
    HDTaskPlannerDataListener.addTicketActionListener(this);
    HDTaskPlannerDataListener.addListener(this);
  }

  @Override
  public void deactivate() {
    // Clearing triggerAction makes any callback still in progress return early at its null check.
    triggerAction = null;
    unregisterListener();
  }

  @Override
  protected void unregisterListener() {
    HDTaskPlannerDataListener.removeTicketActionListener(this);
    HDTaskPlannerDataListener.removeListener(this);
  }


  @Override
  public void handleEvent(TicketEvent ticketEvent) {

    if (triggerAction == null) {
      // when the trigger is not registered, ignore new events
      return;
    }

    List<ChangedTicketVO> changedTickets = ticketEvent.getChangedTickets();
    changedTickets.stream()
        .forEach(t -> {
          // A ticket counts as new only when there is no old ticket, there is a new ticket, and
          // the new ticket has no resource ID.
          boolean isNewTicket = t.getOldTicket() == null && t.getNewTicket() != null && t.getNewTicket().getResourceID() == null;

          if (isNewTicket) {
            int initialReaStepID = t.getNewTicket().getInitialReaStepID();
            TaskExecution execution = TaskPlanner.getInstance().getTaskExecution(taskID);
            GUID currentUser;
            if (execution != null && execution.getOwnerId() != null) {
              currentUser = execution.getOwnerId();
            } else {
              currentUser = UserManager.getInstance().getCurrentUserAccountID();
            }

            try (UserAccountScope scope = UserAccountScope.create(currentUser)) {
              ReaStepVO reaStep = TicketManager.getReader().getReaStep(initialReaStepID);
              ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(initialReaStepID);
              // Both the initial step and its text must be readable; otherwise the ticket is
              // ignored.
              if (reaStep != null && reaStepText != null) {
                // The trigger event will be fired in case of a new ticket being created from an incoming email,
                // with the email subject, sender and body being checked against the corresponding filter settings
                MutableReaStepData dataCopy = reaStep.getReaStepDataCopy();
                String text = reaStepText.getText();

                // Action id 4 is passed so that appliedAction treats this as ticket creation. That
                // path applies only if the step has email receiver addresses.
                appliedAction(4, t.getTicketID(), dataCopy, text, reaStepText.hasHtmlContent(), initialReaStepID);
              }
            } catch (AccessDeniedException ignore) {
              // no access to the ticket, nothing happens
            }
          }
        });
  }
}
