/*
 * Process listener for dispatching that hands its base no confirm dialog, so saves never prompt
 * about process changes while next-task checks still run.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;

public class DispatchingProcessTicketActionListener extends AbstractProcessTicketActionListener {

	/**
	 * Kept alongside the base class's own references to the same injected objects.
	 */
	private final TaskChangeErrorDialog errorDialog;
    private final ProcessDataHandler dataHandler;


    @Inject
    public DispatchingProcessTicketActionListener( ProcessDataHandler dataHandler, 
			TicketViewModelProvider ticketProvider, 
			HelpdeskConfigurationProvider configProvider,
    											TaskChangeErrorDialog errorDialog, 
    											PluginManager pluginManager) {

        super( dataHandler, null, errorDialog, ticketProvider, configProvider, pluginManager );
        this.dataHandler=dataHandler;
        this.errorDialog = errorDialog;
    }

  /**
   * Pure delegation; all save and next-task handling happens in the base.
   */
  @Override
  public int vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException{
      return super.vetoableValueChange(evt);
  }

}
