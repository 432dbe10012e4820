/*
 * Reacts to a change of the ticket's "proid" column by adjusting the task field, the resource
 * field and whether each can be edited. Clearing the process (null or key 0) clears the task,
 * makes the resource editable again and restores its original value. Any other key loads that
 * process and selects one task: the ticket's original task when the original process is chosen
 * again, otherwise the start task. The selected task becomes the current task, its resource
 * (resolved through a plugin-supplied provider when one is named) is assigned, and the resource
 * stays editable only if the task allows action id 8. I/O and injection failures are logged and
 * the change is never vetoed by this code.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketDataChangeEvent;
import com.inet.helpdesk.core.VetoableTicketDataChangeListener;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.CustomResourceProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.io.IOException;
import java.util.List;

/**
 * The listener to change the ticket editable when the process id is changed.
 */
public class ProcessTicketVetoableChangeListener implements VetoableTicketDataChangeListener {
    
    /**
     * Declared as DBAccessor while the constructor receives a ProcessDataHandler; only findById is
     * used through it.
     */
    private final DBAccessor dataHandler;
    private final ClientLogger logger;
    private final PluginManager pluginManager;

    /**
     * @param dataHandler
     *            the DBData
     * @param logger
     *            the logger
     * @param pluginManager
     *            the pluginManager
     */
    @Inject
    public ProcessTicketVetoableChangeListener( ProcessDataHandler dataHandler, ClientLogger logger, PluginManager pluginManager ) {
        super();
        this.dataHandler = dataHandler;
        this.logger = logger;
        this.pluginManager = pluginManager;
    }

    /**
     * @see com.inet.helpdesk.core.VetoableTicketDataChangeListener#vetoableValueChange(com.inet.helpdesk.core.VetoableTicketDataChangeEvent)
     */
    @Override
    public void vetoableValueChange( VetoableTicketDataChangeEvent evt ) throws TicketVetoException {
        if( "proid".equals( evt.getDbColumn() ) ) {
            Object source = evt.getSource();
            if( source instanceof TicketViewModel ) {
                TicketViewModel currentTicket = (TicketViewModel)source;
                DataObjectDescription newValue = evt.getNewValue();
                try {
                    // A missing value or key 0 both mean the ticket was taken out of any process.
                    if( newValue == null || newValue.getKeyValue() == 0 ) {
                        currentTicket.setCurrentValue( "process.taskfield", null );
                        currentTicket.setFieldComponentState( "process.taskfield", 32 );
                        currentTicket.setEditable( "tblAuftraege.ResID", true );
                        currentTicket.setEditable( "process.taskfield", false );
                        // Resetting the resource undoes any resource a previously chosen task had
                        // assigned.
                        currentTicket.resetToOriginalValue( "tblAuftraege.ResID" );
                    }
                    else {
                        ProcessDataVO process = dataHandler.findById( newValue.getKeyValue() );
                        List<TaskVO> tasks = process.getTasks();

                        Object originalProcess = currentTicket.getOriginalValue( "process.processfield" );
                        Object originalTaskName = currentTicket.getOriginalValue( "process.taskfield" );
                        // Example: original process 5 and new key 5 make this true, so the
                        // original task is searched by name; new key 7 makes it false, so the task
                        // marked as start is used.
                        boolean backToOriginalProcess = originalProcess != null && originalProcess.equals( newValue.getKeyValue() );
                        if( backToOriginalProcess ) {
                            // The original task value is turned into a String so that equals can
                            // match it against task names.
                            originalTaskName = originalTaskName != null ? originalTaskName.toString() : null;
                            // switching back to the original process:
                            // reset the resource to the original resource
                            currentTicket.resetToOriginalValue( "tblAuftraege.ResID" );
                        }
                        // Only the first task that matches is applied, because the loop breaks
                        // after handling it; if none matches, the task and resource fields keep
                        // their current values.
                        for( TaskVO task : tasks ) {
                            if( backToOriginalProcess ? originalTaskName != null && originalTaskName.equals( task.getName() ) : task.isStart() ) {
                                currentTicket.setFieldComponentState( "process.taskfield", 16 );
                                currentTicket.setCurrentValue( "process.taskfield", task.getName() );
                                currentTicket.setEditable( "process.taskfield", true );

                                ResourceVO resource = task.getResource();
                                if (resource != null) {
	                                Integer resId = resource.getId();
	                                String sourcePluginID = resource.getSourcePluginID();
	
	                                // A resource tied to a plugin is resolved by finding the
	                                // CustomResourceExtension registered by that plugin, creating
	                                // its class with injection and asking it for the id that fits
	                                // this ticket.
	                                if( sourcePluginID != null ) {
	                                    List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint( CustomResourceExtension.class );
	                                    CustomResourceProvider processDB = null;
	                                    for( CustomResourceExtension ext : extensions ) {
	                                        if( sourcePluginID.equals( pluginManager.getPluginIDForExtension( ext ) ) ) {
	                                            processDB = (CustomResourceProvider)pluginManager.createInjectingFactory().createAndInjectInstance( ext.getClassToInstanciate() );
	                                            break;
	                                        }
	                                    }
	                                    if( processDB == null ) {
	                                        // This exception is not caught below, so it leaves the
	                                        // listener.
	                                        throw new IllegalStateException( "ProcessDBExtension not found for plugin " + sourcePluginID );
	                                    }
	                                    resId = processDB.getResourceId( resource.getId(), currentTicket );
	                                    // A null id from the provider means no resource is set,
	                                    // and the ticket keeps its current resource.
	                                    if( resId == null ) {
	                                        resource = null;
	                                    }
	                                }
	                                else {
	                                    // Without a source plugin the configured id is used
	                                    // directly.
	                                    resId = resource.getId();
	                                }
	                                if( resource != null ) {
	                                    currentTicket.setCurrentValue( "tblAuftraege.ResID", resId );
	                                }
                                }
                                // check if the user is allowed to set the resource for this task
                                boolean resourceEditable = false;
                                List<ActionVO> allowedActions = task.getActions();
                                for( ActionVO action : allowedActions ) {
                                    // Only the presence of action id 8 in the task's allowed
                                    // actions makes the resource field editable; any other set of
                                    // actions locks it.
                                    if (action.getId() == 8) {
                                        resourceEditable = true;
                                        break;
                                    }
                                }
                                currentTicket.setEditable( "tblAuftraege.ResID", resourceEditable );
                                break;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // Failures are only logged, so the process change itself still goes through.
                    this.logger.error(e, this.getClass().getSimpleName());
                }
                catch( InjectException e ) {
                    this.logger.error( e, this.getClass().getSimpleName() );
                }
            }
        }
    }
}
