package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

/**
 * Provides a list of available actions, which can be performed with the ticket in processing state.
 */
public class ProcessingAvailableProcessActionListProvider extends AbstractAvailableProcessActionListProvider {


    /**
     * Creates a provider.
     *
     * @param dataHandler dataHandler
     * @param ticketProvider ticketProvider
     * @param msg message
     * @param confirmDialog confirmDialog
     * @param configProvider configProvider
     * @param logger logger
     */
    @Inject
    public ProcessingAvailableProcessActionListProvider(ProcessDataHandler dataHandler,
                                    TicketViewModelProvider ticketProvider,
                                    Msg msg,
                                    ProcessChangeConfirmDialog confirmDialog,
                                    HelpdeskConfigurationProvider configProvider,
                                    ClientLogger logger) {

        // All dependencies go unchanged to the base class. Note that super takes configProvider
        // before msg, unlike this constructor's parameter order, so keep the two orders apart when
        // adding parameters.
        super(dataHandler, ticketProvider, configProvider, msg, confirmDialog, logger);
    }
}
