package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

/**
 * zuständig für die liste der vorhandenen prozesse
 */
public class DispatchingAvailableProcessActionListProvider extends AbstractAvailableProcessActionListProvider
{

    /**
     * Konstruktor für den DispatchingActionListProvider
     * @param dataHandler
     * @param ticketProvider
     * @param configProvider
     * @param msg
     * @param logger
     */
    @Inject
    public DispatchingAvailableProcessActionListProvider(ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, Msg msg, ClientLogger logger)
    {
        // With a null confirm dialog, process changes are applied without a confirmation step. The
        // base listener's Save check is also skipped.
        super(dataHandler, ticketProvider, configProvider, msg, null, logger);
    }
}
