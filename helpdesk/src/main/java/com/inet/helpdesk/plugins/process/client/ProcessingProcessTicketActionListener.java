package com.inet.helpdesk.plugins.process.client;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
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
import com.inet.helpdesk.shared.model.Actions;

import inet.HelpDeskClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

/**
 * the ProcessingProcessTicketActionListener is responsible to apply process
 * tickets that should get changed or created if there are some process actions
 * trigger through field or command changes.
 *
 */
public class ProcessingProcessTicketActionListener extends AbstractProcessTicketActionListener
{

    private final ProcessDataHandler dataHandler;

    private TicketViewModelProvider ticketProvider;
    private HelpDeskClient instance;

    /**
     * @param confirmDialog the confirmDialog will confirm actions that lead to changing tasks assignments
     * @param errorDialog the error dialog shows any exceptions when adding or removing processes to fields and command changes
     * @param ticketProvider the ticket provider is needed to get and change ticket informations
     */
    @Inject
    public ProcessingProcessTicketActionListener(ProcessDataHandler dataHandler,
                                                 ProcessChangeConfirmDialog confirmDialog, TaskChangeErrorDialog errorDialog,
                                                 TicketViewModelProvider ticketProvider, PluginManager pluginManager,
                                                 HelpdeskConfigurationProvider configProvider, HelpDeskClient instance) {
        super(dataHandler, confirmDialog, errorDialog, ticketProvider, configProvider, pluginManager);
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
        this.instance = instance;
    }

    /**
     * Set only while the ticket is committed below. Any event raised during that commit then
     * returns at once instead of running the next-task handling again.
     */
    private boolean savingMandatoryFields = false;

    @Override
    public void vetoableValueChange(VetoableTicketActionEvent evt) throws TicketVetoException {
        // Returns before the base class call, so neither the base handling nor this class's
        // handling runs during the commit.
        if (savingMandatoryFields) return;
        // The next-task command skips the base class's task change: the transition on the server
        // sets the next activity's task and resource, while the resource set in the mask would
        // make the commit below write an escalation of its own.
        if (!(evt.getSource() instanceof NextTaskCommand)) {
            super.vetoableValueChange(evt);
        }
        VetoableTicketActionEvent.ActionType actionType = evt.getActionType();
        TicketViewModel currentTicket = evt.getTicket();
        // A save that changes the process field only clears the action box. Next-task handling is
        // skipped for that event.
        if (actionType == VetoableTicketActionEvent.ActionType.Save && currentTicket.isChanged("process.processfield")) {
            currentTicket.resetActionBox();
            return;
        } else if (evt.getSource() instanceof NextTaskCommand) {
            NextTaskCommand t = (NextTaskCommand) evt.getSource();
            int actid = t.getActionId();
            try {
                DBAccessor db = instance.getJsonRpcClient().createRPCProxy(DBAccessor.class);
                Integer ticketId = currentTicket.getTicketId();
                // The event comes on the event dispatch thread, where the client refuses server calls:
                // each call runs in a worker while the client is locked, as the ticket's save does.
                List<String> fieldsToChange = LockPane.callAndWait(instance, new AsyncWorker<List<String>, Void>() {
                    @Override
                    public List<String> call() throws Exception {
                        return db.getInfoAboutFieldsToChangeBeforeNextTaskAction(ticketId, actid, t.getToTaskName());
                    }
                });
                // Assumes the ticket provider is a HelpDeskDialog; any other provider fails here
                // with a ClassCastException.
                HelpDeskDialog d = (HelpDeskDialog) ticketProvider;
                // Column names the dialog does not know map to null and are dropped. An empty
                // result skips the mandatory field prompt.
                ArrayList<DbFieldValues> problems = fieldsToChange.stream().map(f -> {
                    return d.getInternDataHandler().getField(f);
                }).filter(Objects::nonNull).collect(java.util.stream.Collectors.toCollection(ArrayList::new));
                if (problems.size() > 0) {
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(instance.getFrame(), d, problems, false);
                    // If any prompted value is left unset, the veto aborts the action before
                    // anything is committed or applied.
                    if(!eingabeAuforderung.allValuesSet()) {
                        throw new TicketVetoException();
                    }
                }
                Timestamp bisDatum = null;
                // A due date is passed only for these two actions, and only from an
                // Auftragsbearbeitung dialog. Otherwise it stays null.
                if (ticketProvider instanceof Auftragsbearbeitung && (actid == Actions.AKTION_TERMIN_VEREINBAREN || actid == Actions.AKTION_WIEDERVORLEGEN)) {
                    bisDatum = ((Auftragsbearbeitung) ticketProvider).getBisDatum();
                }
                // The command's step is the transition's, with the event's text: the commit saves the
                // mask's fields but no step or status of the command (the mask's save leaves them out
                // while the command's event runs).
                // The flag is reset in finally, so a failing commit cannot leave later events
                // ignored.
                savingMandatoryFields = true;
                try {
                    ticketProvider.commit(true);
                } finally {
                    savingMandatoryFields = false;
                }
                // Runs after the commit, so the values entered in the prompt are already saved
                // when the action is applied.
                Timestamp until = bisDatum;
                int reaStep = LockPane.callAndWait(instance, new AsyncWorker<Integer, Void>() {
                    @Override
                    public Integer call() throws Exception {
                        return dataHandler.applyActionForTicket(currentTicket.getTicketId(), actid, t.getToTaskName(), evt.getActionEditingText(), until, -1);
                    }
                });
                // -1: no transition of the ticket's activity matches the command. As on a refused
                // transition, the veto keeps the save from writing the action's status.
                if (reaStep == -1) {
                    JOptionPane.showMessageDialog(instance, HelpDeskClient.getTranslation("CanNotApplyTransitionError"));
                    throw new TicketVetoException();
                }
                // Applied: the action box is reset (its editor emptied), so the mask holds no pending
                // step for its reload after the save. A veto leaves the command and its text there.
                currentTicket.resetActionBox();
                return;
            } catch (TicketVetoException e) {
                throw e;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(instance, HelpDeskClient.getTranslation("CanNotApplyTransitionError"));
                HelpDeskClient.stacktraceOut(e, "ProcessingProcessTicketActionListener", null);
                throw new TicketVetoException();
            }
        }
    }

}
