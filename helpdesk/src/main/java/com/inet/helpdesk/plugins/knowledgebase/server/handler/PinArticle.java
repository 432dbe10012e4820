/*
 * Sets or clears the pinned flag of one knowledge base article. Three steps run in order: the base
 * class's article access check, a system permission check for editing and deleting, and then the
 * connector's savePinState. The handler returns no payload.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.PinArticleRequestData;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Command to pin or unpin an article
 */
public class PinArticle extends AbstractKnowledgeBaseHandler<PinArticleRequestData, Void>
{
    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_pinarticle";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, PinArticleRequestData input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException
    {
        // This runs before anything is changed, so a request it rejects with an exception never
        // reaches the permission check or the save. Its return value is not kept.
        getArticleIfPermitted( input.getArticleId(), currentUser );
        // Pinning needs the edit/delete permission. Without it the localized "forbidden.edit"
        // message is thrown to the client and the pin state stays as it was.
        if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
        {
            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.forbidden.edit" ) );
        }
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        knowledgeBaseConnector.savePinState( input.getArticleId(), input.isPinned() );
        // The handler has the result type Void, so null is the only possible return.
        return null;
    }

}
