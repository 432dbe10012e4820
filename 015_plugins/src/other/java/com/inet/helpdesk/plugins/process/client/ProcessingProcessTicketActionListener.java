/*
 * Intercepts vetoable ticket actions for process tickets, after the base class's checks. On a Save
 * that changed the process field, it resets the action box. For a NextTaskCommand, it asks the
 * server over JSON-RPC which fields must be filled before the transition and prompts for those
 * that are empty. It then commits the ticket and applies the action through ProcessDataHandler,
 * returning that result. Any other case returns -1.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;

import inet.HelpDeskClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class ProcessingProcessTicketActionListener extends AbstractProcessTicketActionListener {

  private final ProcessDataHandler dataHandler;
  private TicketViewModelProvider ticketProvider;
  private HelpDeskClient instance;

  @Inject
  public ProcessingProcessTicketActionListener(ProcessDataHandler dataHandler, ProcessChangeConfirmDialog confirmDialog,
      TaskChangeErrorDialog errorDialog, TicketViewModelProvider ticketProvider, PluginManager pluginManager,
      HelpdeskConfigurationProvider configProvider, HelpDeskClient instance) {
    super(dataHandler, confirmDialog, errorDialog, ticketProvider, configProvider, pluginManager);
    this.dataHandler = dataHandler;
    this.ticketProvider = ticketProvider;
    this.instance = instance;
  }

  /**
   * Set only around commit(true), so any call that arrives during the commit returns -1 at once
   * instead of reapplying the transition.
   */
  private boolean savingMandatoryFields = false;

  @Override
  public int vetoableValueChange(VetoableTicketActionEvent evt) throws TicketVetoException {
    if(savingMandatoryFields) {
      return -1; //don't do anything if we are saving all the mandatory fields
    }

    // A veto thrown by the base class ends processing here.
    super.vetoableValueChange(evt);

    VetoableTicketActionEvent.ActionType actionType = evt.getActionType();
    TicketViewModel currentTicket = evt.getTicket();
    if(actionType == VetoableTicketActionEvent.ActionType.Save && currentTicket.isChanged("process.processfield")) {
      currentTicket.resetActionBox();
    } else if(evt.getSource() instanceof NextTaskCommand) {
      NextTaskCommand t = (NextTaskCommand) evt.getSource();

      int actid = t.getActionId();

      try {
        DBAccessor db = instance.getJsonRpcClient().createRPCProxy(DBAccessor.class);
        List<String> fieldsToChange = db.getInfoAboutFieldsToChangeBeforeNextTaskAction(currentTicket.getTicketId(),
            actid, t.getToTaskName());

        // The provider must be a HelpDeskDialog; otherwise the cast throws ClassCastException.
        HelpDeskDialog d = (HelpDeskDialog) ticketProvider;

        // Field names without a matching column are dropped. The rest count as problems only if
        // their value is null or its string form is empty.
        ArrayList<DbFieldValues> problems = fieldsToChange.stream().map((f) -> {
          DbFieldValues fieldByColumn = d.getInternDataHandler().getFieldByColumn(f);
          return fieldByColumn;
        }).filter(Objects::nonNull).filter(f -> {
          return f.getValue() == null || f.getValue().toString().isEmpty();
        }).collect(Collectors.toCollection(ArrayList::new));

        if(problems.size() > 0) {
          MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(instance.getFrame(), d, problems, false);
          // If the user leaves values unset, the action is vetoed, so the ticket is neither
          // committed nor transitioned.
          if(!eingabeAuforderung.allValuesSet()) {
            throw new TicketVetoException();
          }
        }

        savingMandatoryFields = true;
        try {
          ticketProvider.commit(true);
        } finally {
          savingMandatoryFields = false;
        }

        Timestamp bisDatum = null;
        // An end date is passed only for action ids 10 and -3 with an Auftragsbearbeitung
        // provider. Minutes stay -1 for any other provider.
        if(ticketProvider instanceof Auftragsbearbeitung &&
            (actid == 10 || actid == -3)) {
          bisDatum = ((Auftragsbearbeitung) ticketProvider).getBisDatum();
        }

        int minutes = -1;
        if(ticketProvider instanceof Auftragsbearbeitung) {
          minutes = ((Auftragsbearbeitung) ticketProvider).getMinutes();
        }

        // The step returned by the server call becomes the method's result.
        int reaStep = dataHandler.applyActionForTicket(currentTicket.getTicketId(), actid, t.getToTaskName(), evt.getActionEditingText(), bisDatum, minutes);
        currentTicket.resetActionBox();

        return reaStep;
      } catch(IOException e) {
        // An IOException is shown to the user and its trace reported, then the method falls
        // through to return -1.
        JOptionPane.showMessageDialog(instance, HelpDeskClient.getTranslation("CanNotApplyTransitionError"));
        HelpDeskClient.stacktraceOut(e, "ProcessingProcessTicketActionListener", null);
      }
    }

    return -1;
  }

}
