/*
 * Reacts to vetoable ticket actions for the process plugin. On Save it confirms a changed process
 * field and checks that the ticket's task exists in the chosen process. On a NextTaskCommand it
 * moves the ticket to the named task, and on Reactivate it clears process and task and commits.
 * checkTaskExists is shared by these paths and by subclasses, and writes the task name and, where
 * the task names one, the resource into the ticket. Load and injection errors are logged rather
 * than vetoing the action.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.VetoableTicketActionListener;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.CustomResourceProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.ResourceVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.id.GUID;

import java.awt.Window;
import java.io.IOException;
import java.util.List;

/**
 * Abstrakte Definition zur Behandlung von Actions über VetoableTicketActionListener.
 * Hier: ActionTypes Save, HelpdeskAction und Reactivate.
 */
public abstract class AbstractProcessTicketActionListener implements VetoableTicketActionListener
{
    /**
     * Declared as DBAccessor but filled with the injected ProcessDataHandler, and used only for
     * findById.
     */
    private DBAccessor dataHandler;

    /**
     * May be null, in which case the Save branch does nothing.
     */
    private final ProcessChangeConfirmDialog confirmDialog;

    private final TicketViewModelProvider ticketProvider;

    private final PluginManager pluginManager;

    private final TaskChangeErrorDialog errorDialog;

    private final HelpdeskConfigurationProvider configProvider;

    /**
     * Erzeugt eine Instanz des ActionListeners
     * 
     * @param confirmDialog Dialog, der Bezug nimmt, wenn ein Prozessfeld geändert wird.
     * @param dataHandler DAO
     * @param errorDialog Fehlermeldung, wenn eine Aufgabe nicht gefunden wird
     * @param ticketProvider Zugriff auf das aktuelle Ticket
     * @param configProvider Zugriff auf den Frame
     * @param pluginManager Pluginzugriff
     */
    @Inject
    public AbstractProcessTicketActionListener( ProcessDataHandler dataHandler, ProcessChangeConfirmDialog confirmDialog,
                                                TaskChangeErrorDialog errorDialog, TicketViewModelProvider ticketProvider,
                                                HelpdeskConfigurationProvider configProvider, PluginManager pluginManager )
    {
        this.confirmDialog = confirmDialog;
        this.dataHandler = dataHandler;
        this.errorDialog = errorDialog;
        this.ticketProvider = ticketProvider;
        this.configProvider = configProvider;
        this.pluginManager = pluginManager;
    }

    @Override
    public void vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException
    {
        VetoableTicketActionEvent.ActionType at = evt.getActionType();
        TicketViewModel currentTicket = evt.getTicket();
        Object source = evt.getSource();
        switch( at )
        {
            case Save:
            {
                Object originalValue1 = currentTicket.getOriginalValue( "process.processfield" );
                Object currentValue = currentTicket.getCurrentValue( "process.processfield" );
                // Runs only when the edited process differs from the saved one and a confirmation
                // dialog exists.
                if( !UtilFunctions.objectsEqual( originalValue1, currentValue ) && confirmDialog != null )
                {

                    try
                    {
                        // The ticket's own window is preferred as the dialog parent, with the main
                        // frame as fallback.
                        Window window = currentTicket.getParentWindow();
                        if( window == null )
                        {
                            window = configProvider.getFrame();
                        }
                        // A cleared process needs no task check, so the dialog is shown with an
                        // empty name and the break leaves the whole switch.
                        if( currentValue == null )
                        {
                            confirmDialog.showProcessChangeDialogIfNeeded( window, "", false ); //$NON-NLS-1$
                            break;
                        }
                        // The field holds either a GUID or its string form; a value of any other
                        // type would fail this cast.
                        GUID id = currentValue instanceof GUID ? (GUID)currentValue : GUID.valueOf( (String)currentValue );
                        ProcessDataVO prozess = this.dataHandler.findById( id );
                        String taskName = (String)currentTicket.getCurrentValue( "process.taskfield" );
                        // An unknown process id skips the task check; otherwise checkTaskExists
                        // also sets the task field and resource, and a missing task only shows an
                        // error without vetoing the save.
                        if( prozess != null && !checkTaskExists( prozess, currentTicket, taskName ) )
                        {
                            errorDialog.showError( "taskNotFound", taskName ); //$NON-NLS-1$
                        }
                        // The third argument is false here, whereas ChangeProcessAction passes
                        // ticketProvider.isChanged().
                        confirmDialog.showProcessChangeDialogIfNeeded( window, prozess == null ? "" : prozess.getName(), false ); //$NON-NLS-1$
                    }
                    catch( IOException | InjectException e )
                    {
                        Logging.getStatic().error( e, "Prozess" ); //$NON-NLS-1$
                    }
                }
                break;
            }
            case HelpdeskAction:
                // Aktion "Aufgabe gemäß Prozess wechseln"
            {
                // Only the task-change command is handled, and other helpdesk actions pass
                // through.
                if( source instanceof NextTaskCommand )
                {
                    changeCurrentTask( (NextTaskCommand)source, currentTicket );
                }
            }
            break;
            case Reactivate:
            {
                // Aktion "Wiedervorlage..."
                Object originalValue = currentTicket.getCurrentValue( "process.processfield" );
                Object originalTask = currentTicket.getCurrentValue( "process.taskfield" );
                // Reactivating clears process and task and saves at once; the values read above
                // are put back only if commit returns false.
                currentTicket.setCurrentValue( "process.processfield", null);
                currentTicket.setCurrentValue( "process.taskfield", null );
                if( !ticketProvider.commit( false ) )
                {
                    // Falls speichern nicht erfolgreich, urspruenglichen Wert wiederherstellen
                    currentTicket.setCurrentValue( "process.processfield", originalValue);
                    currentTicket.setCurrentValue( "process.taskfield", originalTask );
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Looks for the first task whose name equals taskName; a null or unmatched name returns false
     * and changes nothing. On a match it writes the task name, then the resource: no resource
     * leaves the resource field untouched, a plugin-provided resource is resolved by that plugin's
     * CustomResourceProvider, and a plain resource gives its own id. The task field is already set
     * if the resolution throws.
     */
    protected boolean checkTaskExists( ProcessDataVO processVO, TicketViewModel currentTicket, String taskName )
        throws InjectException,
        IOException
    {
        List<TaskVO> tasks = processVO.getTasks();
        for( TaskVO task : tasks )
        {
            if( task.getName().equals( taskName ) )
            {
                // Aufgabenfeld setzen
                currentTicket.setCurrentValue( "process.taskfield", taskName );
                // Prüfen, ob es ein gewünschter Bearbeiter ist
                ResourceVO resVO = task.getResource();
                if( resVO == null )
                {
                    return true;
                }
                Integer resId = null;
                String sourcePluginID = resVO.getSourcePluginID();
                // A source plugin id means the stored resource id is not final and has to be
                // computed for this ticket by that plugin's extension.
                if( sourcePluginID != null )
                {
                    // Nutzerdefinierter Bearbeiter (aktueller Bearbeiter):
                    // -> Ausführen des Beans, um den tatsächlichen Bearbeiter zu ermitteln
                    List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint( CustomResourceExtension.class );
                    CustomResourceProvider processDB = null;
                    for( CustomResourceExtension ext : extensions )
                    {
                        // The first extension whose owning plugin id matches is instantiated
                        // through a fresh injecting factory, so it gets its dependencies injected;
                        // a new instance is made on every call.
                        if( sourcePluginID.equals( pluginManager.getPluginIDForExtension( ext ) ) )
                        {
                            // -> Bean nutzen
                            processDB = (CustomResourceProvider)pluginManager.createInjectingFactory()
                                                                             .createAndInjectInstance( ext.getClassToInstanciate() );
                            break;
                        }
                    }
                    if( processDB == null )
                    {
                        // A missing extension raises an unchecked exception, which the callers
                        // here do not catch, unlike IOException and InjectException.
                        throw new IllegalStateException( "ProcessDBExtension not found for plugin " + sourcePluginID ); //$NON-NLS-1$
                    }

                    resId = processDB.getResourceId( resVO.getId(), currentTicket );
                    // A null id from the provider leaves the current resource in place while still
                    // reporting the task as found.
                    if( resId == null )
                    {
                        return true;
                    }
                }
                else
                {
                    resId = resVO.getId();
                }

                // Example: a task whose resource has id 5 and no source plugin sets
                // tblAuftraege.ResID to 5.
                currentTicket.setCurrentValue( "tblAuftraege.ResID", resId );
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the ticket has no process or the process id is unknown; a missing target
     * task shows the error dialog, and load or injection errors are only logged.
     */
    private void changeCurrentTask( NextTaskCommand action, TicketViewModel currentTicket ) throws TicketVetoException
    {
        Object process = currentTicket.getCurrentValue( "process.processfield" );
        if( process != null )
        {
            String taskName = action.getToTaskName();
            try
            {
                ProcessDataVO processVO = this.dataHandler.findById( ProcessUtils.convertToGUID( process ) );
                if( processVO == null )
                {
                    return;
                }
                if( !checkTaskExists( processVO, currentTicket, taskName ) )
                {
                    errorDialog.showError( "taskNotFound", taskName ); //$NON-NLS-1$
                }
            }
            catch( IOException | InjectException e )
            {
                Logging.getStatic().error( e, "Prozess" ); //$NON-NLS-1$
            }
        }
    }
}
