/*
 * Adjusts a ticket view's task and resource fields when the ticket's process column is about to
 * change, without vetoing the change. When a process is chosen, it is looked up by GUID and one
 * task is applied: the ticket's original task if the user returned to the original process,
 * otherwise the process's start task. That task's resource is written to the ticket, mapped
 * through a plugin's custom resource provider when the resource names a source plugin. Clearing
 * the process empties the task field and restores the original resource.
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
import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.ResourceVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.id.GUID;

import java.io.IOException;
import java.util.List;

/**
 * Listen on changes to the process DynamicSelection.
 */
public class ProcessTicketVetoableChangeListener implements VetoableTicketDataChangeListener {

	/**
	 * Looks up processes by GUID; a null result is treated as an unknown process.
	 */
	private final DBAccessor dataHandler;

	private final ClientLogger logger;

	private final PluginManager pluginManager;

	@Inject
	public ProcessTicketVetoableChangeListener( ProcessDataHandler dataHandler, ClientLogger logger,
												PluginManager pluginManager ) {

		this.dataHandler = dataHandler;
		this.logger = logger;
		this.pluginManager = pluginManager;
	}

	@Override
	public void vetoableValueChange( VetoableTicketDataChangeEvent evt ) throws TicketVetoException {

		// Only changes to the process column are handled; every other column passes without
		// action.
		if( "proid".equals( evt.getDbColumn() ) ) {
			Object source = evt.getSource();
			// Fields are only adjusted when the event comes from a ticket view model; other
			// sources are ignored.
			if( source instanceof TicketViewModel ) {
				TicketViewModel currentTicket = (TicketViewModel)source;
				DataObjectDescription newValue = evt.getNewValue();
				try {
					// if new process is not empty
					if( newValue != null && newValue.getKeyValue() != 0 ) {
						ProcessDataVO process = dataHandler.findById( GUID.valueOf( newValue.getValueString() ) );
						// An unknown process is logged, and the change is allowed without touching
						// the task field.
						if( process == null ) {
							logger.error( "unknown process " + newValue.getDisplayString(), getClass().getSimpleName() );
							return;
						}
						final List<TaskVO> tasks = process.getTasks();
						Object originalProcess = currentTicket.getOriginalValue( "process.processfield" );
						Object originalTaskName = currentTicket.getOriginalValue( "process.taskfield" );
						// True when the user switches back to the process the ticket was loaded
						// with, for example A to B and then back to A.
						boolean backToOriginalProcess = (originalProcess != null && originalProcess.equals( GUID.valueOf( newValue.getValueString() ) ));
						if( backToOriginalProcess ) {
							// Converted to a string so it can be compared with the task names
							// below.
							originalTaskName = originalTaskName != null ? originalTaskName.toString() : null;
							// The original resource is restored first; a matching task may
							// overwrite it below.
							currentTicket.resetToOriginalValue( "tblAuftraege.ResID" );
						}
						// Only the first matching task is applied; if none matches, the task field
						// stays unchanged.
						for( TaskVO task : tasks ) {
							// back to the original process: restore its task, otherwise select the start task
							if( (backToOriginalProcess && originalTaskName != null && originalTaskName.equals( task.getName() )) || (!backToOriginalProcess && task.isStart()) ) {
								currentTicket.setFieldComponentState( "process.taskfield", 16 );
								currentTicket.setCurrentValue( "process.taskfield", task.getName() );
								currentTicket.setEditable( "process.taskfield", true );

								ResourceVO resource = task.getResource();
								if( resource != null ) {
									Integer resId = resource.getId();
									String sourcePluginID = resource.getSourcePluginID();

									// A resource with a source plugin has a plugin-specific id
									// that the plugin's provider must map for this ticket.
									if( sourcePluginID != null ) {
										List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint( CustomResourceExtension.class );
										CustomResourceProvider processDB = null;

										// The provider is built by the injecting factory from the
										// first extension whose plugin id matches.
										for( CustomResourceExtension ext : extensions ) {
											if( sourcePluginID.equals( pluginManager.getPluginIDForExtension( ext ) ) ) {
												processDB = (CustomResourceProvider)pluginManager.createInjectingFactory().createAndInjectInstance( ext.getClassToInstanciate() );
												break;
											}
										}
										// This exception is not caught here, so it propagates out
										// of the listener.
										if( processDB == null ) {
											throw new IllegalStateException( "ProcessDBExtension not found for plugin " + sourcePluginID );
										}
										resId = processDB.getResourceId( resource.getId(), currentTicket );
										// A null id from the provider means no resource is
										// written, so the ticket keeps its current resource.
										if( resId == null ) {
											resource = null;
										}
									} else {
										resId = resource.getId();
									}
									if( resource != null ) {
										currentTicket.setCurrentValue( "tblAuftraege.ResID", resId );
									}
								}
								// The resource field becomes editable only if the task allows an
								// action with id 8.
								boolean resourceEditable = false;
								List<ActionVO> allowedActions = task.getActions();
								for( ActionVO action : allowedActions ) {
									if( action.getId() == 8 ) {
										resourceEditable = true;
										break;
									}
								}
								currentTicket.setEditable( "tblAuftraege.ResID", resourceEditable );
								break;
							}
						}
					} else {
						// If the user reset the new process selection.
						currentTicket.setCurrentValue( "process.taskfield", null );
						currentTicket.setFieldComponentState( "process.taskfield", 32 );
						currentTicket.setEditable( "tblAuftraege.ResID", true );
						currentTicket.setEditable( "process.taskfield", false );
						currentTicket.resetToOriginalValue( "tblAuftraege.ResID" );
					}
				} catch( IOException e ) {
					// I/O and injection failures are only logged, so the change still goes
					// through.
					logger.error( e, getClass().getSimpleName() );
				} catch( InjectException e ) {
					logger.error( e, getClass().getSimpleName() );
				}
			}
		}
	}
}
