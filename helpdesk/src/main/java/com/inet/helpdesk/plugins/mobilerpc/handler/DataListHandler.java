package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * This handler receives data list requests and returns a list of the requested
 * data data array (e.g., Dispatchers or Resources), through parsing the request
 * parameter and retrieving the correct data via the serverValuesConnector.
 */
public class DataListHandler extends AbstractMobileRPCHandler<DataListRequestData, DataListResponseData> {

    /**
     * The COMMAND key to send in the client packet in order to trigger the
     * correct RequestData implementation for the DataListHandler, that is
     * necessary in order to act upon these requests.
     */
    public final static String COMMAND = "mobile_getdata";

    /**
     * Constructor for data list requests.
     * 
     * @param mobileRPCServerPlugin the plugin instance passed to this request.
     */
    public DataListHandler( MobileRPCServerPlugin mobileRPCServerPlugin ) {
        super(mobileRPCServerPlugin);
    }

    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected DataListResponseData handleRequest( HttpServletRequest request, DataListRequestData input, MobileRPCLocalization localization)
                    throws ClientMessageException, ServerDataException {
        ServerValuesConnector serverValuesConnector = this.mobileRPCServerPlugin.getServerValuesConnector();
        DataListResponseData rrd = new DataListResponseData();

        // The data type from the client is passed through unchanged. A null result is reported
        // with one fixed message, whatever type was asked for; an empty list is returned as is.
        ArrayList<Entry> resources = serverValuesConnector.getData( ContextType.supporter, input.getDataType(), false  );
        if (resources == null) {
            throw new ClientMessageException(localization.getTranslation("error.no_user_no_dispatcher_and_no_resources"), true);
        }

        // The list is handed over as returned by the connector.
        rrd.setResourceList(resources);

        return rrd;
    }
}
