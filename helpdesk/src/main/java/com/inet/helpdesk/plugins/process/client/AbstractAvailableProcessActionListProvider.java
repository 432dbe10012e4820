/*
 * Builds the menu of actions that move the current ticket to another process. getActions reads the
 * ticket's saved process and loads every process through the data handler. It makes one
 * ChangeProcessAction per valid process, adds a "no process" entry when a process is set, marks
 * the current one and sorts the list. When triggered, each action asks for confirmation, discards
 * unsaved edits, writes the new process id into the ticket and commits, restoring the old values
 * if the commit fails.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.ActionListProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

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
 * Erzeugt auf Anfrage eine Liste der Aktionen, mit denen auf andere Prozesse gewechselt werden kann.
 */
public abstract class AbstractAvailableProcessActionListProvider implements ActionListProvider
{
    private final TicketViewModelProvider ticketProvider;

    private final ProcessChangeConfirmDialog confirmDialog;

    private final Msg msg;

    private final ProcessDataHandler dataHandler;

    private final ClientLogger logger;

    private final HelpdeskConfigurationProvider configProvider;

    /**
     * Erzeugt eine Instanz dieses ActionListProviders
     * 
     * @param dataHandler DAO-Instanz
     * @param ticketProvider Zugriff auf das aktuelle Ticket
     * @param configProvider Frame-Zugriff
     * @param msg Meldungslokalisierung
     * @param confirmDialog Dialog zum Abfragen des Ticketstatus bei Prozesswechsel
     * @param logger Logging
     */
    @Inject
    public AbstractAvailableProcessActionListProvider( ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider,
                                                       HelpdeskConfigurationProvider configProvider, Msg msg,
                                                       ProcessChangeConfirmDialog confirmDialog, ClientLogger logger )
    {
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
        List<Action> actions = new ArrayList<>();
        // Stays empty when the ticket has no saved process or the process cannot be loaded; an
        // empty name suppresses the no-process entry below and matches no process name.
        String currentProcessName = "";
        TicketViewModel ticketViewModel = ticketProvider.getCurrentTicketViewModel();
        // The saved value, not the edited one, decides which process counts as current.
        Object process = ticketViewModel.getOriginalValue( "process.processfield" );
        ProcessDataVO processVO = null;
        if( process != null )
        {
            try
            {
                processVO = this.dataHandler.findById( ProcessUtils.convertToGUID( process ) );
                if( processVO != null )
                {
                    currentProcessName = processVO.getName();
                }
            }
            catch( IOException e1 )
            {
                // A failed lookup is only logged, and the list is still built, just without a
                // current process.
                logger.error( e1, this.getClass().getSimpleName() );
            }
        }
        // The no-process entry carries a null id, which both the comparator and
        // ChangeProcessAction use to recognise it.
        if( currentProcessName != null && currentProcessName.length() > 0 )
        {
            actions.add( new ChangeProcessAction( msg.getMsg( "LabelNoProcess" ), null, ticketProvider, configProvider,
                                                  confirmDialog ) );
        }
        try
        {
            ProcessDataVO[] processes = this.dataHandler.getAllProcesses();
            if( processes != null )
            {
                for( ProcessDataVO dod : processes )
                {
                    // Processes that report themselves invalid are left out of the menu.
                    if( dod.isValid() )
                    {
                        GUID processID = dod.getId();
                        String processName = dod.getName();
                        ChangeProcessAction action = new ChangeProcessAction( processName, processID, ticketProvider, configProvider,
                                                                              confirmDialog );

                        // Matching is by name, so the entry with the same name as the current
                        // process is shown selected and disabled; with processes Alpha and Beta
                        // and current process Alpha, only Beta can be chosen.
                        if( processName.equals( currentProcessName ) )
                        {
                            action.putValue( Action.SELECTED_KEY, Boolean.TRUE );
                            action.setEnabled( false );
                        }

                        actions.add( action );
                    }
                }
            }
        }
        catch( IOException e )
        {
            Logging.getStatic().error( e, "Prozess" ); //$NON-NLS-1$

            // If the process list cannot be read, callers get null rather than a partial list,
            // even though the no-process entry was already created.
            return null;
        }

        // The no-process entry goes first and all others follow in order of their names; for Beta,
        // Alpha and no process, the order becomes no process, Alpha, Beta.
        Collections.sort( actions, new Comparator<Action>()
        {
            @Override
            public int compare( Action o1, Action o2 )
            {
                // Die "Kein Prozess" - Action zuerst
                if( o1 instanceof ChangeProcessAction && ( (ChangeProcessAction)o1 ).processID == null )
                {
                    return -1;
                }
                // Die "Kein Prozess" - Action zuerst
                if( o2 instanceof ChangeProcessAction && ( (ChangeProcessAction)o2 ).processID == null )
                {
                    return 1;
                }
                String name1 = o1.getValue( Action.NAME ).toString();
                String name2 = o2.getValue( Action.NAME ).toString();
                return name1.compareTo( name2 );
            }
        } );

        return actions;
    }

    /**
     * One menu entry; a null processID means removing the process from the ticket.
     */
    private static class ChangeProcessAction extends AbstractAction
    {
        private final GUID processID;

        private final TicketViewModelProvider ticketProvider;

        private final ProcessChangeConfirmDialog confirmDialog;

        private String processName;

        private final HelpdeskConfigurationProvider configProvider;

        public ChangeProcessAction( String name, GUID processID, TicketViewModelProvider ticketProvider,
                                    HelpdeskConfigurationProvider configProvider, ProcessChangeConfirmDialog confirmDialog )
        {
            super( name );
            this.processName = name;
            this.processID = processID;
            this.ticketProvider = ticketProvider;
            this.configProvider = configProvider;
            this.confirmDialog = confirmDialog;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();
            try
            {
                // bei der Aktion "Kein Prozess" wird kein Prozessname uebergeben
                if( confirmDialog != null )
                {
                    Window window = ticket.getParentWindow();
                    if( window == null )
                    {
                        window = configProvider.getFrame();
                    }
                    // The dialog gets the target name, or null for the no-process entry, together
                    // with whether the ticket has unsaved edits; a TicketVetoException from it
                    // ends the action before anything is changed.
                    confirmDialog.showProcessChangeDialogIfNeeded( window, processID != null ? processName : null,
                                                                   ticketProvider.isChanged() );
                }
                // zuerst alle anderen Änderungen zurücksetzen
                ticketProvider.resetToSaved();

                // Prozessfeld setzen
                Object originalValue = ticket.getCurrentValue( "process.processfield" );
                // Both values are read after resetToSaved, so they equal the saved state, and they
                // are written back if the commit reports failure.
                Object originalResource = ticket.getCurrentValue( "tblAuftraege.ResID" );
                ticket.setCurrentValue( "process.processfield", processID );
                // The task field's component state is changed together with the process id, before
                // the commit.
                ticket.setFieldComponentState( "process.taskfield", 16 );

                // When commit(false) returns false, the process and resource fields are set back
                // to the values read above, while all other fields stay at the saved state from
                // resetToSaved.
                if( !ticketProvider.commit( false ) )
                {
                    // Falls speichern nicht erfolgreich, urspruenglichen Wert wiederherstellen
                    ticket.setCurrentValue( "process.processfield", originalValue );
                    ticket.setCurrentValue( "tblAuftraege.ResID", originalResource );
                }
            }
            catch( TicketVetoException e1 )
            {
                // Speichern wurde vom Anwender abgebrochen
            }
        }

    }
}
