/*
 * Fetches server settings through a JSON-RPC proxy, passes them to the licence info and copies
 * each entry into the client's system properties.
 */
package com.inet.helpdesk.loader;

import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.ServerDataAccess;

import inet.HelpDeskClient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class ServerSettingsLoader {

    private HelpDeskClient client;

    public ServerSettingsLoader(HelpDeskClient client) {
        this.client = client;
    }

    /**
     * An IOException reaches the caller; in JobHandler that triggers a connection error and stops
     * further start-up jobs.
     */
    public void loadServerPropertySettings() throws IOException {

        Properties systemProps = client.getSystemProperties();
        JsonRpcClient rpc = client.getJsonRpcClient();
        ServerDataAccess info = rpc.createRPCProxy(ServerDataAccess.class);

        Properties props = info.getServerSettings();

        LicenceInfo.getInstance().updateLicenceInformations(props);

        // kopiere die Server Properties in die Client Properties
        Enumeration<?> names = props.keys();
        while (names.hasMoreElements()) {

            String name = names.nextElement().toString();
            // Each key is converted to its case-sensitive field name and then masked by the
            // client, so the stored key can differ from the server's. An existing property with
            // the same key is overwritten.
            String maskedName = client.maskUserColumn(HelpDeskClient.getCaseSensitivFieldName(name));
            systemProps.setProperty(maskedName, props.getProperty(name));
        }
    }

}
