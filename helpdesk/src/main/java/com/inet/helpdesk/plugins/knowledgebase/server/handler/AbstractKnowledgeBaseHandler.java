package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Abstract KnowledgeBase Service handler class.
 */
public abstract class AbstractKnowledgeBaseHandler<InputType, OutputType> extends ServiceMethod<InputType, OutputType>
{

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public OutputType invoke( HttpServletRequest req, HttpServletResponse resp, InputType input ) throws IOException
    {
        try
        {
            return handleRequest( req, resp, input,
                                  UserManager.getInstance().getCurrentUserAccount() );
        }
        catch( ServerDataException e )
        {
            KnowledgeBaseServerPlugin.LOGGER.error( e );
            Throwable t = e;
            if( t.getCause() != null )
            {
                t = t.getCause();
            }
            if( t instanceof ClientMessageException )
            {
                throw (ClientMessageException)t;
            }
            throw new ClientMessageException( t.getMessage() );
        }
    }

    /**
     * Handles the service method.
     * 
     * @param req the http request
     * @param resp the http response
     * @param input the method arguments object
     * @param currentUser the current user calling the service
     * @return the result object
     * @throws ClientMessageException showing an error dialog to the user
     * @throws ServerDataException if an unexpected error occures
     */
    protected abstract OutputType handleRequest( HttpServletRequest req, HttpServletResponse resp, InputType input,
                                                 UserAccount currentUser )
        throws ClientMessageException, ServerDataException;

    /**
     * Gets the article from database and checks read permissions for the current user.
     * 
     * @param articleId id of article
     * @param currentUser the current user
     * @return article
     * @throws ClientMessageException showing an error dialog to the user
     * @throws ServerDataException if an unexpected error occures
     */
    protected Article getArticleIfPermitted( int articleId, UserAccount currentUser )
        throws ClientMessageException,
        ServerDataException
    {
        KnowledgeBaseConnector knowledgeBaseConnector =
            ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        Article article = knowledgeBaseConnector.getArticle( articleId );
        KnowledgeBaseUtils.checkPermissionToReadArticle( currentUser, article );
        return article;
    }


}
