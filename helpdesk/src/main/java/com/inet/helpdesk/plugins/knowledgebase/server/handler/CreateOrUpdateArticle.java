/*
 * Creates a new knowledge base article or updates an existing one from client field data and
 * uploaded attachment parts. handleRequest checks the edit permission and wraps each uploaded part
 * in a LargeContent whose stream is opened on demand. It then writes the article through
 * KnowledgeBaseConnector and, when the attachments plugin is loaded, passes the new, copied and
 * deleted attachments to KnowledgeBaseAttachmentConnector. updateArticleValues maps client field
 * keys onto Article setters and records the editor and time. Each stream the on-demand providers
 * open is recorded in a shared list and closed in the finally block, whether the call succeeds or
 * throws.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.CreateOrUpdateArticleRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.CreateOrUpdateArticleResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates or updates an article.
 */
public class CreateOrUpdateArticle
    extends AbstractKnowledgeBaseHandler<CreateOrUpdateArticleRequestData, CreateOrUpdateArticleResponseData>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_createorupdatearticle";
    }

    @Override
    public CreateOrUpdateArticleResponseData handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                            CreateOrUpdateArticleRequestData input,
                                                            UserAccount currentUser )
        throws ClientMessageException,
        ServerDataException
    {
        // The edit/delete permission is checked before anything is read, for both creation and
        // update.
        if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
        {
            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.forbidden.edit" ) );
        }
        // getStream below adds each part stream here when it is opened, so the finally block can
        // close it; streams are opened only after the LargeContent objects are handed on.
        final ArrayList<InputStream> openStream = new ArrayList<>();
        List<LargeContent> addedAttachments = new ArrayList<>();
        try
        {
            if( input.getAttachments() != null )
            {
                // Part names follow the position in the description list: attachment0, attachment1
                // and so on. The counter advances even when a part is missing, so with three
                // descriptions and no "attachment1" part, descriptions 0 and 2 still pair with
                // their own parts and only two contents are added.
                int attachmentNumber = 0;
                for( AttachmentDescription ad : input.getAttachments() )
                {
                    final Part f;
                    try
                    {
                        f = request.getPart( "attachment" + (attachmentNumber++) );
                        if( f != null )
                        {
                            // The size is read from the part itself, so no stream is opened until
                            // getStream is called.
                            LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                            {

                                @Override
                                public long getSize()
                                {
                                    return f.getSize();
                                }

                                @Override
                                public InputStream getStream()
                                {
                                    try
                                    {
                                        InputStream inputStream = f.getInputStream();
                                        openStream.add( inputStream );
                                        return inputStream;
                                    }
                                    catch( Exception e )
                                    {
                                        // A stream that cannot be opened is logged and handed to
                                        // the consumer as null.
                                        KnowledgeBaseServerPlugin.LOGGER.error( e );
                                    }
                                    return null;
                                }
                            } );
                            // Content type, last-modified time and name come from the client's
                            // description, not from the uploaded part.
                            lc.setContentType( ad.getAttachmentType() );
                            lc.setLastModified( ad.getLastModified() );
                            lc.setName( ad.getName() );
                            addedAttachments.add( lc );
                        }

                    }
                    catch( IOException | ServletException e )
                    {
                        KnowledgeBaseServerPlugin.LOGGER.error( e );
                        // A failure reading the multipart request stops the whole call before any
                        // article is written.
                        throw new ClientMessageException( e.getMessage() );
                    }
                }
            }

            KnowledgeBaseConnector knowledgeBaseConnector =
                ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
            int articleId = input.getArticleId();
            // -1 marks a new article: a fresh Article is filled from the data and created, and the
            // id the connector returns is used for the attachments and the response.
            if( articleId == -1 )
            {
                articleId = knowledgeBaseConnector.createArticle( updateArticleValues( new Article(), input.getData(),
                                                                                       currentUser ) );
            }
            else
            {
                // An existing article is loaded with the read permission check, so fields absent
                // from the data keep their stored values.
                Article article = getArticleIfPermitted( input.getArticleId(), currentUser );
                updateArticleValues( article, input.getData(), currentUser );
                // Resets the id after the data is applied, because an ARTICLE_ID entry would
                // otherwise change which article is updated.
                article.setArticleId( articleId );
                knowledgeBaseConnector.updateArticle( article );
            }

            // Without the attachments plugin, the uploaded parts and the copy and delete lists are
            // dropped silently, while the article changes are still saved.
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
                KnowledgeBaseAttachmentConnector kbac = ServerPluginManager.getInstance()
                                                                           .getSingleInstance( KnowledgeBaseAttachmentConnector.class );
                kbac.updateArticleAttachments( articleId,
                                               addedAttachments.toArray( new LargeContent[addedAttachments.size()] ),
                                               input.getAttachmentsCopied(),
                                               input.getAttachmentsDeleted() );
            }

            return new CreateOrUpdateArticleResponseData( articleId );
        }
        finally
        {
            // Closes only streams that were actually opened; a failed close is logged so the
            // remaining streams are still closed.
            for( InputStream stream : openStream )
            {
                try
                {
                    stream.close();
                }
                catch( IOException e )
                {
                    KnowledgeBaseServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Updates the values into the passed article object as they are needed for editing.
     *
     * @param article the article which will be edited
     * @param data the data the transform to the article
     * @param currentUser the user to identify as editor
     * @return the edited article
     */
    private Article updateArticleValues( Article article, HashMap<String, String> data,
                                         UserAccount currentUser )
    {
        // ARTICLE_ATTACHMENT and unknown keys are ignored. Numeric fields use parseInt or
        // parseLong and the publish state uses PublishState.valueOf, so a malformed value throws
        // an unchecked exception that is not turned into a client message here.
        for( Map.Entry<String, String> entry : data.entrySet() )
        {
            switch( entry.getKey() )
            {
                case "ARTICLE_CATEGORYID":
                    article.setCategoryId( Integer.parseInt( entry.getValue() ) );
                    break;
                case "ARTICLE_ID":
                    article.setArticleId( Integer.parseInt( entry.getValue() ) );
                    break;
                case "ARTICLE_LANGUAGEID":
                    article.setLanguageId( entry.getValue() );
                    break;
                case "ARTICLE_LASTEDITORID":
                    article.setLastEditorId( Integer.parseInt( entry.getValue() ) );
                    break;
                case "ARTICLE_LASTMODIFIED":
                    article.setLastModified( Long.parseLong( entry.getValue() ) );
                    break;
                case "ARTICLE_LOCATIONID":
                    article.setLocationId( Integer.parseInt( entry.getValue() ) );
                    break;
                case "ARTICLE_PINNED":
                    article.setPinned( Boolean.parseBoolean( entry.getValue() ) );
                    break;
                case "ARTICLE_PROBLEM":
                    // Attachment paths in the HTML are converted to their server form before
                    // compacting; the solution branch does the same.
                    String problem = KnowledgeBaseUtils.convertAttachmentPathsToServer( entry.getValue() );
                    problem = HtmlConverter.getCompactHtmlText( problem, null );
                    article.setProblem( problem );
                    break;
                case "ARTICLE_PUBLISHSTATE":
                    article.setPublishState( PublishState.valueOf( entry.getValue() ) );
                    break;
                case "ARTICLE_REFTICKETID":
                    String value = entry.getValue();
                    try
                    {
                        if( value != null )
                        {
                            value = value.trim();
                        }
                        if( value == null || value.isEmpty() )
                        {
                            // Blank input clears the reference with -1; the break leaves the
                            // switch straight from inside the try.
                            article.setRefTicketId( -1 );
                            break;
                        }
                        // Removes every character except digits, '-' and '?', so "#1234" becomes
                        // "1234"; input without digits such as "abc" becomes empty and fails to
                        // parse below.
                        String numberValue = value.replaceAll( "[^-?0-9]+", "" );
                        int i = Integer.parseInt( numberValue );
                        TicketDataConnector tdc =
                            ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
                        // -1 means no reference and is accepted without a lookup; any other number
                        // must resolve to a ticket in supporter context, otherwise the
                        // refIDNotATicket message is thrown.
                        if( i == -1
                            || tdc.getTicket( ContextType.supporter, i, TicketDataConnector.TicketText.NONE ) != null )
                        {
                            article.setRefTicketId( i );
                        }
                        else
                        {
                            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.refIDNotATicket",
                                                                                                    String.valueOf( i ) ) );
                        }
                    }
                    catch( ClientMessageException e )
                    {
                        // Rethrown unchanged so the specific message is not replaced by the
                        // generic one below.
                        throw e;
                    }
                    catch( Exception e )
                    {
                        KnowledgeBaseServerPlugin.LOGGER.warn( e );
                        // Parse failures and other errors from the ticket lookup become the
                        // refIDNotANumber message, which shows the trimmed value.
                        throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.refIDNotANumber", value ) );
                    }
                    break;
                case "ARTICLE_SOLUTION":
                    String solution = KnowledgeBaseUtils.convertAttachmentPathsToServer( entry.getValue() );
                    solution = HtmlConverter.getCompactHtmlText( solution, null );
                    article.setSolution( solution );
                    break;
                case "ARTICLE_TITLE":
                    article.setTitle( entry.getValue() );
                    break;
                case "ARTICLE_ATTACHMENT":
                    break;
                default:
                    break;
            }
        }

        // Any non-empty data map records the current time and user as the last modification,
        // overriding ARTICLE_LASTMODIFIED or ARTICLE_LASTEDITORID values sent by the client; an
        // empty map leaves the article untouched.
        if( data.size() > 0 )
        {
            article.setLastModified( System.currentTimeMillis() );
            article.setLastEditorId( HDUsersAndGroups.getUserID( currentUser ) );
        }

        return article;
    }

}
