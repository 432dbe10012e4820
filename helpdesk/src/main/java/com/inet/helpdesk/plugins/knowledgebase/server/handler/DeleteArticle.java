/*
 * Deletes a knowledge base article on request. It looks the article up for the current user,
 * checks the edit/delete permission, and removes the article's attachments too when the
 * attachments plugin is loaded.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.DeleteArticleRequestData;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handle delete on articles
 */
public class DeleteArticle
        extends AbstractKnowledgeBaseHandler<DeleteArticleRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_deletearticle";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, DeleteArticleRequestData input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // The returned article is discarded. The call runs first so that any exception it raises
        // ends the request before the permission check and before anything is deleted.
        getArticleIfPermitted( input.getArticleId(), currentUser );
        if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
        {
            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.forbidden.edit" ) );
        }

        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseConnector.class);
        knowledgeBaseConnector.deleteArticle( input.getArticleId() );

        // Attachments are removed only after the article itself and only when the attachments
        // plugin is loaded; if deleteArticle throws, they stay in place.
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            KnowledgeBaseAttachmentConnector kbac = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseAttachmentConnector.class );
            kbac.deleteAllAttachments( input.getArticleId() );
        }
        // The handler is typed Void, so it returns null and sends no payload.
        return null;
    }
}
