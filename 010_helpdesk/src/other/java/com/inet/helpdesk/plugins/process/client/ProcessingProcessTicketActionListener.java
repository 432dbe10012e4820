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

import java.awt.Frame;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

/**
 * The {@link ProcessingProcessTicketActionListener} extends the {@link AbstractProcessTicketActionListener} to add a special handling,
 * if an action is triggered ({@link #vetoableValueChange(VetoableTicketActionEvent)}).
 * <p>
 * This implementation checks if the {@link NextTaskCommand} is used, to apply the action & task.
 */
public class ProcessingProcessTicketActionListener extends AbstractProcessTicketActionListener
{

    private final ProcessDataHandler dataHandler;
    private TicketViewModelProvider ticketProvider;
    private HelpDeskClient instance;
    
    /**
     * Instantiates a new {@link ProcessingProcessTicketActionListener}.<p>
     * <span class="simpleTagLabel">Performancehinweise:</span> -
     * @param dataHandler the {@link ProcessDataHandler} to be used
     * @param confirmDialog the {@link ProcessChangeConfirmDialog} to be used
     * @param errorDialog the {@link TaskChangeErrorDialog} to be used
     * @param ticketProvider the {@link TicketViewModelProvider} to be used
     * @param configurationProvider the {@link HelpdeskConfigurationProvider} to be used
     */
    @Inject
    public ProcessingProcessTicketActionListener( ProcessDataHandler dataHandler,
                                                  ProcessChangeConfirmDialog confirmDialog,
                                                  TaskChangeErrorDialog errorDialog,
                                                  TicketViewModelProvider ticketProvider,
                                                  PluginManager pluginManager,
                                                  HelpdeskConfigurationProvider configurationProvider,
                                                  HelpDeskClient instance)
    {
        super( dataHandler, confirmDialog, errorDialog, ticketProvider, configurationProvider, pluginManager );
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
        this.instance = instance;
    }

    @Override
    public int vetoableValueChange( VetoableTicketActionEvent evt )
            throws TicketVetoException
    {
        // This static flag is set around the commit below. While it is set, the listener returns
        // -1 at once and skips even the superclass handling.
        if (MandatoryFieldPanel.savingMandatoryValues) return -1; //do not enter in case of mandatory field saving
        // The superclass runs first; a veto it throws stops all handling here.
        super.vetoableValueChange(evt);
        VetoableTicketActionEvent.ActionType actionType = evt.getActionType();
        TicketViewModel currentTicket = evt.getTicket();

        // Reset action box when the process of the ticket was changed and saved.
        if(actionType == VetoableTicketActionEvent.ActionType.Save && currentTicket.isChanged( "process.processfield" ))
        {
            currentTicket.resetActionBox();
        }

        /*
         * Additionally, handle clicks on the NextTaskCommand which lets the ProcessDataHandler apply an actions on the
         * current ticket begin/end/... 
        */
        else if (evt.getSource() instanceof NextTaskCommand) 
        {
            NextTaskCommand t = (NextTaskCommand) evt.getSource();
            int actid = t.getActionId();
            try
            {
                DBAccessor db = (DBAccessor) instance.getJsonRpcClient().createRPCProxy(DBAccessor.class);
                // The server names the columns to fill before this action. Only columns found in
                // the dialog whose value is null or has an empty string form count as problems.
                List<String> fieldsToChange = db.getInfoAboutFieldsToChangeBeforeNextTaskAction(currentTicket.getTicketId(),actid,t.getToTaskName());
                // Assumes the ticket provider is also a HelpDeskDialog and an Auftragsbearbeitung;
                // otherwise these casts throw.
                HelpDeskDialog d = (HelpDeskDialog) ticketProvider;
                ArrayList<DbFieldValues> problems = fieldsToChange.stream()
                                        .map(f -> {return d.getInternDataHandler().getFieldByColumn(f);}) 
                                        .filter(Objects::nonNull)
                                        .filter((f) -> {return f.getValue() == null || f.getValue().toString().isEmpty();} )
                                        .collect(Collectors.toCollection(ArrayList::new));
                Auftragsbearbeitung auftragsBearbeitung = (Auftragsbearbeitung) ticketProvider;
                if(problems.size() > 0)
                {
                    // Falls back to the start class frame when there is no window reference.
                    Frame frame = (auftragsBearbeitung.getWindowReferenz() != null) ? auftragsBearbeitung.getWindowReferenz() : auftragsBearbeitung.getStartClass().getFrame();
                    HelpDeskClient.debugOut(this, "showing mandatory field panel for parent " + frame, false);
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(frame,d,problems,false);
                    if(!eingabeAuforderung.allValuesSet())
                    {
                        // If not every value is filled in, the action is vetoed before anything is
                        // committed.
                        throw new TicketVetoException();
                    }
                }
                MandatoryFieldPanel.savingMandatoryValues = true;
                //commit the ticket changes
                try
                {
                    ticketProvider.commit(true);
                }
                finally
                {
                    // Reset in finally so a failing commit does not leave the listener permanently
                    // short-circuited.
                    MandatoryFieldPanel.savingMandatoryValues = false;
                }
                Timestamp bisDatum = null;
                // these actions carry an end date
                if (actid == 10 || actid == -3)
                    bisDatum = auftragsBearbeitung.getBisDatum();
                int minutes = auftragsBearbeitung.getMinutes();
                int reaStep = dataHandler.applyActionForTicket(currentTicket.getTicketId(), actid, t.getToTaskName(), evt.getActionEditingText(), bisDatum, minutes);
                currentTicket.resetActionBox();
                return reaStep;
            }
            catch (IOException e)
            {
                // An IOException from the RPC calls or from applying the action shows a message
                // and returns -1 without a veto. At that point the ticket may already be
                // committed.
                JOptionPane.showMessageDialog( instance, HelpDeskClient.getTranslation("CanNotApplyTransitionError") );
                HelpDeskClient.stacktraceOut (e, "ProcessingProcessTicketActionListener", null);
            }
        }

        return -1;
    }

}
