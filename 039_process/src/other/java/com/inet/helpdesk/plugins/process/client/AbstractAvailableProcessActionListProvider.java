/*
 * Builds the list of Swing actions that switch the current ticket to another process, and defines
 * the action that performs the switch. getActions reads the ticket's original process value and
 * resolves its name. It adds a "no process" entry when a process is set, then one entry per valid
 * process with a non-zero key, marks the current process as selected and disabled, and sorts the
 * list. Each ChangeProcessAction can show the confirmation dialog, then discards unsaved edits,
 * writes the new process id and commits, restoring process and resource if the commit is refused.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.ActionListProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * zuständig für die liste der vorhandenen prozesse
 */
public abstract class AbstractAvailableProcessActionListProvider implements ActionListProvider
{
    private final TicketViewModelProvider ticketProvider;
    /**
     * May be null, as the dispatching subclass passes null; the change actions then skip the
     * confirmation step.
     */
    private final ProcessChangeConfirmDialog confirmDialog;
    private final Msg msg;
    private final ProcessDataHandler dataHandler;
    private final ClientLogger logger;
    private final HelpdeskConfigurationProvider configProvider;

    @Inject
    public AbstractAvailableProcessActionListProvider(ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, Msg msg, ProcessChangeConfirmDialog confirmDialog, ClientLogger logger)
    {
        super();
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
        this.configProvider = configProvider;
        this.msg = msg;
        this.confirmDialog = confirmDialog;
        this.logger = logger;
    }

    @Override
    public List<Action> getActions()
    {
        List<Action> actions = new ArrayList<Action>();
        // Reads the original value of the process field, not the current one, so an unsaved
        // process selection does not change which entry is marked as current.
        Object process = ticketProvider.getCurrentTicketViewModel().getOriginalValue("process.processfield");
        String currentProcessName = "";
        try
        {
            // If the name lookup fails, the name stays empty, so no "no process" entry is offered
            // and no process entry is marked as current.
            currentProcessName = dataHandler.getProcessNameForID(process);
        }
        catch (IOException e1)
        {
           logger.error(e1, getClass().getSimpleName());
        }
        // "kein Prozess" nur anbieten, wenn aktuell ein Prozess gesetzt ist
        if (currentProcessName != null && currentProcessName.length() > 0)
            actions.add(new ChangeProcessAction(msg.getMsg("LabelNoProcess"), 0, ticketProvider, configProvider, confirmDialog));
        try
        {
            // A null result returns only the optional "no process" entry, unsorted; an IOException
            // here makes getActions return null instead of a list.
            DataObjectDescription[] processes = dataHandler.getIdNamePairs();
            if (processes == null)
                return actions;
            for (DataObjectDescription dod : processes)
            {
                int processID = dod.getKeyValue();
                // Invalid entries and entries with key 0 are skipped; key 0 is the id that the "no
                // process" entry uses.
                if (dod.isValid() && processID != 0)
                {
                    String processName = dod.getValueString();
                    ChangeProcessAction action = new ChangeProcessAction(processName, processID, ticketProvider, configProvider, confirmDialog);
                    // The current process is recognised by its name, not by its id.
                    if (processName.equals(currentProcessName))
                    {
                        action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
                        action.setEnabled(false);
                    }
                    actions.add(action);
                }
            }
        }
        catch (IOException e)
        {
            Logging.getStatic().error(e, "Prozess");
            return null;
        }
        // The "no process" entry sorts first and the rest follow by name with the case-sensitive
        // String.compareTo; for example "beta", "Alpha" and the no-process entry end up as
        // no-process, "Alpha", "beta".
        Collections.sort(actions, new Comparator<Action>()
        {

            @Override
            public int compare(Action o1, Action o2)
            {
                if (o1 instanceof ChangeProcessAction && ((ChangeProcessAction)o1).processID == 0)
                    return -1;
                if (o2 instanceof ChangeProcessAction && ((ChangeProcessAction)o2).processID == 0)
                    return 1;
                String name1 = o1.getValue(Action.NAME).toString();
                String name2 = o2.getValue(Action.NAME).toString();
                return name1.compareTo(name2);
            }
        });
        return actions;
    }

    /**
     * One menu entry per target process; processID 0 removes the process from the ticket.
     */
    private static class ChangeProcessAction extends AbstractAction
    {
        private final int processID;

        private final TicketViewModelProvider ticketProvider;

        private final ProcessChangeConfirmDialog confirmDialog;

        private String processName;

        private final HelpdeskConfigurationProvider configProvider;

        public ChangeProcessAction(String name, int processID, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, ProcessChangeConfirmDialog confirmDialog)
        {
            super(name);
            this.processName = name;
            this.processID = processID;
            this.ticketProvider = ticketProvider;
            this.configProvider = configProvider;
            this.confirmDialog = confirmDialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();
            // A TicketVetoException from any step in this block ends the action, and the remaining
            // steps are skipped.
            try
            {
                if (confirmDialog != null)
                {
                    Window window = ticket.getParentWindow();
                    if (window == null)
                    {
                        window = configProvider.getFrame();
                    }
                    // The "no process" entry passes null instead of a name; the last argument
                    // tells the dialog whether the ticket has unsaved changes, because the next
                    // step discards them.
                    confirmDialog.showProcessChangeDialogIfNeeded(window, processID == 0 ? null : processName, ticketProvider.isChanged());
                }

                // Discards pending edits so that only the process change is committed.
                ticketProvider.resetToSaved();

                // Both values are kept so the process and the resource can be restored if the
                // commit below is refused.
                Object originalValue = ticket.getCurrentValue("process.processfield");
                Object originalResource = ticket.getCurrentValue("tblAuftraege.ResID");

                ticket.setCurrentValue("process.processfield", processID);
                ticket.setFieldComponentState("process.taskfield", 16);
                // When commit(false) returns false, the ticket gets its previous process and
                // resource back, so the view does not show a switch that was never saved.
                if (!ticketProvider.commit(false))
                {
                    ticket.setCurrentValue("process.processfield", originalValue);
                    ticket.setCurrentValue("tblAuftraege.ResID", originalResource);
                }
            }
            catch (TicketVetoException e1)
            {
            }
        }

    }
}
