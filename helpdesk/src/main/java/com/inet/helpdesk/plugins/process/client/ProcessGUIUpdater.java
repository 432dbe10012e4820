package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;

import javax.annotation.Nonnull;

/**
 * This class will update the GUI based on data updates to processes. It is a ready to use a class which will simply
 * need to be injected to the plugin manager. It will automatically respond to changes.
 */
public class ProcessGUIUpdater implements PluginDataChangeListener
{

    /**
     * reference to the data handler responsible for cacheing process data
     */
    @Nonnull
    private final ProcessDataHandler handler;

    /**
     * reference to the presenter which handles the details of process field updates
     */
    @Nonnull
    private final ProcessDetailTicketPresenter presenter;

    /**
     * abstracting the provider of the ticketviewmodel allows to easier mock the data for testing
     */
    @Nonnull
    private final TicketViewModelProvider provider;

    /**
     * constructor
     * 
     * @param presenter reference to the presenter which handles the details of process field updates
     * @param handler reference to the data handler responsible for cacheing process data
     * @param provider model provider
     */
    @Inject
    public ProcessGUIUpdater( 
                              ProcessDetailTicketPresenter presenter, ProcessDataHandler handler,
                              TicketViewModelProvider provider )
    {
        this.presenter = presenter;
        this.handler = handler;
        this.provider = provider;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataChange()
    {
        // Runs on every handler reload and recomputes editability for the ticket currently shown.
        TicketViewModel ticket = provider.getCurrentTicketViewModel(); // get ticket data

        boolean hasWrite = presenter.checkForWriteAccess( ticket ); // checks write permissions

        boolean processAvailable = !presenter.isNoProcessesAvailable(); //are processes in the db?
        boolean hasAllowedStartProcess = presenter.getSessionUser().getActions().contains( -19 ); // start process
        
        boolean hasAllowedCloseProcess = presenter.getSessionUser().getActions().contains( -34 ); // close process
        
        Object currentProcess = ticket.getCurrentValue( "process.processfield" );
        boolean processSet = currentProcess != null && currentProcess.toString().length() > 0;

        // Write access is always required. Starting needs action -19, an available process and no
        // process set. Closing needs action -34 and a set process. Example: a process is set and
        // the user holds only -19, so the field is locked.
        boolean allowSetProcess = hasWrite && (
                                                (
                                                  hasAllowedStartProcess && processAvailable && !processSet
                                                ) 
                                                || 
                                                (
                                                  hasAllowedCloseProcess && processSet
                                                )
                                              );

        // Both calls overwrite the toolbar state that checkForWriteAccess set just before.
        ticket.setEditable( "process.processfield", allowSetProcess );
        ticket.setToolbarButtonEnabled( "process.applyToolbar", allowSetProcess );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginDataChangeProvider[] getTargetProvider()
    {
        return new PluginDataChangeProvider[]{ handler };
    }

}
