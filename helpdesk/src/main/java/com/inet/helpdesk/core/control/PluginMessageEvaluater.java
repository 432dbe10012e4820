package com.inet.helpdesk.core.control;

import com.inet.helpdesk.core.provider.SessionDataProvider;

/**
 * Evaluates messages from the server for a plugin.
 */
public interface PluginMessageEvaluater
{

    /**
     * Evaluate the response from HelpDesk server and react on the information.
     *
     * @param key the key of the entety
     * @param sessionDataProvider the session provider need to retrieve the information
     */
    public void notifyServerResponse(String key, SessionDataProvider sessionDataProvider);

}
