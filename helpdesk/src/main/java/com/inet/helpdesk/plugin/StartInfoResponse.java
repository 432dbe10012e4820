package com.inet.helpdesk.plugin;

import com.inet.annotations.JsonData;
import com.inet.plugin.client.ClientPlugin;
import java.util.ArrayList;

/**
 * What the desktop client gets at its start ("StartInfo"): the user of the web login, the client plugins and the title of its window.
 */
@JsonData
public class StartInfoResponse {

    private String userName;

    private ArrayList<ClientPlugin> clientPlugins;

    private String frameTitle;

    /**
     * @param userName the name of the user of the web login, or null
     * @param clientPlugins the client plugins
     */
    public StartInfoResponse( String userName, ArrayList<ClientPlugin> clientPlugins ) {
        this.userName = userName;
        this.clientPlugins = clientPlugins;
    }

    /**
     * Only for deserialization.
     */
    StartInfoResponse() {
    }

    /**
     * @return the name of the user of the web login, or null
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the client plugins
     */
    public ArrayList<ClientPlugin> getClientPlugins() {
        return clientPlugins;
    }

    /**
     * @return the title of the window, or null
     */
    public String getFrameTitle() {
        return frameTitle;
    }

    /**
     * @param frameTitle the title of the window, or null
     */
    public void setFrameTitle( String frameTitle ) {
        this.frameTitle = frameTitle;
    }
}
