/*
 * Reacts to each ProcessDataHandler change by recomputing whether the current ticket's process
 * field may be edited. It combines the presenter's write-access check, which also sets the apply
 * toolbar button, with whether processes exist, whether one is already set and whether the session
 * user holds action -19.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;

public class ProcessGUIUpdater implements PluginDataChangeListener
{

    private final ProcessDataHandler handler;

    private final ProcessDetailTicketPresenter presenter;
    private final TicketViewModelProvider provider;


    @Inject
    public ProcessGUIUpdater(ProcessDetailTicketPresenter presenter, ProcessDataHandler handler, TicketViewModelProvider provider)
    {
        this.presenter = presenter;
        this.handler = handler;
        this.provider = provider;
    }

    @Override
    public void notifyDataChange()
    {
        final TicketViewModel ticket = provider.getCurrentTicketViewModel();
        // Called for its result and for its side effect of setting the apply toolbar button state.
        boolean hasWrite = presenter.checkForWriteAccess( ticket );
        boolean processAvailable = !presenter.isNoProcessesAvailable();
        boolean hasAllowedActionProcess = presenter.getSessionUser().getActions().contains(-19);
        Object currentProcess = ticket.getCurrentValue("process.processfield" );
        boolean processSet = currentProcess != null && currentProcess.toString().length()>0;

        // With write access, a user holding -19 may edit when processes exist or one is already
        // set; otherwise only when processes exist and none is set. For example: no processes
        // available, a process set, no -19 gives false.
        boolean allowSetProcess = hasWrite && ((hasAllowedActionProcess && (processAvailable || processSet)) || (processAvailable && !processSet));
        ticket.setEditable("process.processfield", allowSetProcess);
    }

    @Override
    public PluginDataChangeProvider[] getTargetProvider()
    {
        return new PluginDataChangeProvider[] { handler };
    }
}
