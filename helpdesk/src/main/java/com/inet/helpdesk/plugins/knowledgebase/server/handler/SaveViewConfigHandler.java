/*
 * Stores the current user's knowledge base view configuration. The configuration from the request
 * is serialized to JSON and placed under the plugin's view-config user field. It is then written
 * through UserManager for the current account's ID, and the handler returns nothing.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.SaveViewConfigRequestData;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to persist the knowledge base view configuration of the current user
 */
public class SaveViewConfigHandler extends AbstractKnowledgeBaseHandler<SaveViewConfigRequestData, Void>
{
    private static final String COMMAND = "web_knowledgebase_saveviewconfig";


    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, SaveViewConfigRequestData input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException
    {
        // A fresh MutableUserData holds only this one field, which is what updateUserData receives
        // for the current account ID.
        MutableUserData userData = new MutableUserData();
        // Stored as a JSON string, so whatever reads this field must parse it back into the view
        // configuration.
        userData.put( KnowledgeBaseServerPlugin.USERFIELD_KNOWLEDGEBASEVIEWCONFIG, new Json().toJson( input.getViewConfig() ) );
        UserManager.getInstance().updateUserData( currentUser.getID(), userData );
        return null;
    }

}
