package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;

/**
 * Every request data class should inherit this
 */
@JsonData
public abstract class AbstractRequestData {

    // client language
    private String clientLanguage;

    // client data version
    private int clientVersion;

    // should only resources should be presented that attached to this user
    private boolean onlyMyResources;

    /**
     * Set the client language
     * 
     * @param userLanguage the language
     */
    public void setClientLanguage(String userLanguage) {
        // clientLanguage is not read by storeGlobalRequestInformation and may be null.
        this.clientLanguage = userLanguage;
    }

    /**
     * Get the client language
     * 
     * @return the client language
     */
    public String getClientLanguage() {
        return this.clientLanguage;
    }

    /**
     * Set the request client version
     * 
     * @param currentVersion the client version
     */
    public void setClientVersion(int currentVersion) {
        // This value is copied into the session by storeGlobalRequestInformation. It is 0 when the
        // request omits it, which is below MOBILE_PROTOCOL_VERSION.
        this.clientVersion = currentVersion;
    }

    /**
     * Get the request client version
     * 
     * @return clientData version
     */
    public int getClientVersion() {
        return this.clientVersion;
    }

    /**
     * Set only the resources attached to that user
     * 
     * @param onlyMyResources
     */
    public void setOnlyMyResources(boolean onlyMyResources) {
        // This defaults to false when the request omits it, whereas the session lookup defaults to
        // true only when nothing was stored.
        this.onlyMyResources = onlyMyResources;
    }

    /**
     * Get if only the resources attached to that user
     * 
     * @return only the resources attached to that user
     */
    public boolean isOnlyMyResources() {
        return this.onlyMyResources;
    }
}
