package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.rpc.JsonRpcClient;

/**
 * ProcessingAvailableProcessActionListProvider
 * 
 * This implementation uses the standard action provider.
 */
public class ProcessingAvailableProcessActionListProvider extends AbstractAvailableProcessActionListProvider
{

    /**
     * Instantiates a new {@link ProcessingAvailableProcessActionListProvider}.<p>
     * <span class="simpleTagLabel">Performancehinweise:</span> -
     * @param dataHandler the {@link ProcessDataHandler} to be used
     * @param ticketProvider the {@link TicketViewModelProvider} to be used
     * @param msg the {@link Msg} to be used
     * @param confirmDialog the {@link ProcessChangeConfirmDialog} to be used
     * @param configurationProvider the {@link HelpdeskConfigurationProvider} to be used
     * @param logger the {@link ClientLogger} to be used
     * @param jsonRpcClient the {@link JsonRpcClient} to be used
     */
    @Inject
    public ProcessingAvailableProcessActionListProvider( ProcessDataHandler dataHandler,
                                                         TicketViewModelProvider ticketProvider,
                                                         Msg msg,
                                                         ProcessChangeConfirmDialog confirmDialog,
                                                         HelpdeskConfigurationProvider configurationProvider,
                                                         ClientLogger logger,
                                                         JsonRpcClient jsonRpcClient )
    {
        // The super constructor takes the configuration provider before msg, which is the reverse
        // of this constructor's parameter order.
        super( dataHandler, ticketProvider, configurationProvider, msg, confirmDialog, logger, jsonRpcClient);
    }

}
