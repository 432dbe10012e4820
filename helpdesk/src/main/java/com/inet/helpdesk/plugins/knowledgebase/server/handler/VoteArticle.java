/*
 * Records an up or down vote on an article for the current user. Before saving, the base class's
 * access check runs for the article. The connector then stores the vote direction together with
 * the helpdesk user ID.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.VoteArticleRequestData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Votes for an article
 */
public class VoteArticle extends AbstractKnowledgeBaseHandler<VoteArticleRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_votearticle";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, VoteArticleRequestData input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException
    {
        // An exception thrown here ends the request before any feedback is saved.
        getArticleIfPermitted( input.getArticleId(), currentUser );
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        // The vote is tied to the helpdesk user ID derived from the account, which is the same ID
        // LoadArticlePreviews uses for favorites, not currentUser.getID().
        knowledgeBaseConnector.saveFeedback( input.getArticleId(), input.isUpVote(), HDUsersAndGroups.getUserID( currentUser ) );
        return null;
    }

}
