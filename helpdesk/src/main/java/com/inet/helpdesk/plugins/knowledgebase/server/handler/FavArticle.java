/*
 * Stores the current user's favorite mark for a knowledge base article, after looking the article
 * up for that user.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.FavArticleRequestData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handle favorite marks for given article
 *
 */
public class FavArticle
        extends AbstractKnowledgeBaseHandler<FavArticleRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_favarticle";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, FavArticleRequestData input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // The result is unused; any exception from the lookup stops the request before the
        // favorite state is saved.
        getArticleIfPermitted( input.getArticleId(), currentUser );

        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseConnector.class);
        // The mark is saved under the current account's helpdesk user id, with the boolean from
        // the request as the new state.
        knowledgeBaseConnector.saveFavState( input.getArticleId() , input.isFavorite(), HDUsersAndGroups.getUserID( currentUser ));

        return null;
    }

}
