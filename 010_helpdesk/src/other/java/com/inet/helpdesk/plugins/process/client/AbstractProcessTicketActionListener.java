/*
 * Checks process-related ticket actions before they go through. On save, it asks the user to
 * confirm when the ticket's process changes. On a next-task command, it reports a target task that
 * the ticket's process does not contain. Process lookups go through a static accessor shared by
 * every instance, so the listener built last serves the lookups for all of them. A refused
 * confirmation leaves vetoableValueChange as a TicketVetoException.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.VetoableTicketActionListener;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.id.GUID;

import java.awt.Window;
import java.io.IOException;
import java.util.List;

/**
 * {@link VetoableTicketActionListener} for process plugin.
 */
public abstract class AbstractProcessTicketActionListener implements VetoableTicketActionListener {
    private final ProcessChangeConfirmDialog confirmDialog;// confirm dialog when needed
    /**
     * Static, so each new listener replaces the accessor for every existing one; getDbAccessor
     * hands out whichever was set last.
     */
    private static DBAccessor dataHandler;
    private final TaskChangeErrorDialog errorDialog;
    private final TicketViewModelProvider ticketProvider;
	private final HelpdeskConfigurationProvider configProvider;
	@SuppressWarnings("unused")
	private final PluginManager pluginManager;

	/**
	 * Constructor
	 * 
	 * @param dataHandler {@link ProcessDataHandler}
	 * @param confirmDialog {@link ProcessChangeConfirmDialog}
	 * @param errorDialog {@link TaskChangeErrorDialog}
	 * @param ticketProvider {@link TicketViewModelProvider}
	 * @param configProvider {@link HelpdeskConfigurationProvider}
	 * @param pluginManager {@link PluginManager}
	 */
    @Inject
    public AbstractProcessTicketActionListener( ProcessDataHandler dataHandler,
    											ProcessChangeConfirmDialog confirmDialog,
    											TaskChangeErrorDialog errorDialog,
    											TicketViewModelProvider ticketProvider,
    											HelpdeskConfigurationProvider configProvider,
    											PluginManager pluginManager) {

        this.confirmDialog = confirmDialog;
        AbstractProcessTicketActionListener.dataHandler = dataHandler;
        this.errorDialog = errorDialog;
        this.ticketProvider = ticketProvider;
        this.configProvider = configProvider;
        this.pluginManager = pluginManager;
    }

    /**
     * Always returns -1. The only veto is the TicketVetoException the confirm dialog throws when
     * the user does not answer yes; it propagates out of this method and stops the save.
     */
    @Override
    public int vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException{
        VetoableTicketActionEvent.ActionType actionType = evt.getActionType();
        TicketViewModel currentTicket = evt.getTicket();
        Object source = evt.getSource();
        switch( actionType ){
            case Save:
                Object originalValue = currentTicket.getOriginalValue( "process.processfield" );
                Object currentValue = currentTicket.getCurrentValue( "process.processfield" );
                // Both values are reduced to an id string so that a ProcessDataVO and a plain
                // string for the same process compare equal; for example, a VO whose id is X and
                // the string "X" count as unchanged and show no dialog.
                originalValue = originalValue == null ? null 
                					: originalValue instanceof ProcessDataVO 
                					? ((ProcessDataVO)originalValue).getId().toString() 
                					: originalValue.toString();
                currentValue = currentValue == null ? null 
                					: currentValue instanceof ProcessDataVO 
                						? ((ProcessDataVO)currentValue).getId().toString()
                						: currentValue.toString();

                if (!UtilFunctions.objectsEqual(originalValue, currentValue)) {
                    if (confirmDialog != null) {// not set in dispatch
						try {
							// Get the parent windows
							Window window = currentTicket.getParentWindow(); 
							if (window == null) {
								window = configProvider.getFrame();
							}
							
							// Removal is signalled with an empty name, which makes the dialog show
							// its remove-process text.
							if (currentValue == null) {// the process is removed
								confirmDialog.showProcessChangeDialogIfNeeded( window, "", false);
							}
							else
							{
								GUID id = currentValue instanceof GUID ? (GUID)currentValue : GUID.valueOf((String)currentValue);
								ProcessDataVO prozess = dataHandler.findById(id);
								// A process id the accessor cannot find still prompts, but with an
								// empty name, so the user sees the remove text rather than the
								// apply text.
								String prozessName = prozess == null?"":prozess.getName();
								confirmDialog.showProcessChangeDialogIfNeeded(	window, 
																				prozessName, 
																				false);
							}
						} catch( IOException e ) {
							// A failed lookup is only logged: no dialog appears, nothing is thrown
							// and the save goes ahead.
							Logging.getStatic().error( e, "Prozess" );
						}
					}
                }
                break;
            case HelpdeskAction:
                if (source instanceof NextTaskCommand) {
                    changeCurrentTask(((NextTaskCommand) source), currentTicket);
                }
                break;
            default:
                break;
        }
        return -1;
    }
    
    /**
     * Exact, case-sensitive name match over the process's task list; an empty list gives false.
     */
    protected boolean checkTaskExists(ProcessDataVO processVO, TicketViewModel currentTicket, String taskName) throws InjectException, IOException {
        List<TaskVO> tasks = processVO.getTasks();

        for( TaskVO task : tasks ) {
            if( task.getName().equals( taskName ) ) {
				return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the ticket has no process or its process id is unknown. A missing target
     * task only shows the "taskNotFound" error and never vetoes the action.
     */
    private void changeCurrentTask( NextTaskCommand action, TicketViewModel currentTicket ) throws TicketVetoException {
        Object process = currentTicket.getCurrentValue( "process.processfield" );
        if (process == null) {
            return;
        }

        String taskName = action.getToTaskName();

        try {
            ProcessDataVO processVO = dataHandler.findById( ProcessUtils.convertToGUID( process ) );
            if (processVO == null) {
                return;
            }
            if (!checkTaskExists(processVO, currentTicket, taskName)) {
                errorDialog.showError("taskNotFound", taskName);
            }
        } catch( IOException | InjectException e ) {
            Logging.getStatic().error( e, "Prozess" );
        }
    }

	/**
	 * @return the data handler of the last created listener
	 */
    public static DBAccessor getDbAccessor() {
    	return dataHandler;
    }

}
