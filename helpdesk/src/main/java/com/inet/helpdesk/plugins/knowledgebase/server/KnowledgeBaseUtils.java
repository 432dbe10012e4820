/*
 * Static helpers for the knowledge base server: they build an article from a ticket, resolve
 * category paths, list ticket attachments, rewrite attachment URLs in HTML and check read
 * permission. getArticleFromTicket reads the ticket, its first step text and its remaining steps
 * through the TicketReader. It turns each step text into inlined HTML and joins the texts with
 * separators, then takes language and location from the ticket owner's account and calls
 * updateAttachmentNames last. collectCategories reads the category table once into two maps and
 * builds backslash-separated paths by walking parent links recursively. The two path converters
 * are inverse string replacements keyed on the session root URL, and the permission check signals
 * denial by throwing ClientMessageException.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no state; each method fetches the services it needs from ServerPluginManager or
 * UserManager on every call.
 */
public class KnowledgeBaseUtils
{

    /**
     * Rows with BetID of zero or less are skipped, and updateKey likewise stops at a parent of
     * zero or less, so such ids never appear in a built path.
     */
    private final static String SQL_SELECT_CATEGORIES = "SELECT BetID, ParentID, Betreff FROM tblBetreffs WHERE BetID>0";

    /**
     * @param connection a connection that is used to gather the categorie information, or null to open an own one.
     * @return HashMap with key as string path and value as id.
     * @throws SQLException if a database access error occurs
     */
    public static HashMap<String, Integer> collectCategories( Connection connection ) throws SQLException
    {
        // Records whether this method opened the connection, so the finally block closes only its
        // own connection and leaves a caller's connection open.
        boolean ownConnection = false;
        if( connection == null )
        {
            connection = ServerPluginManager.getInstance()
                                            .getSingleInstance( ConnectionFactory.class )
                                            .getConnection();
            ownConnection = true;
        }

        try
        {
            HashMap<Integer, String> names = new HashMap<>();
            HashMap<Integer, Integer> parents = new HashMap<>();
            // check the different categories and create a list of them
            try( PreparedStatement pst = connection.prepareStatement( SQL_SELECT_CATEGORIES ) )
            {
                try( ResultSet rs = pst.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // getInt returns 0 for SQL NULL, so a category with a null ParentID reads
                        // as parent 0 and is treated as top level by updateKey.
                        Integer id = rs.getInt( "BetID" );
                        Integer parent = rs.getInt( "ParentID" );
                        String name = rs.getString( "Betreff" );
                        names.put( id, name );
                        parents.put( id, parent );
                    }
                }
            }

            // create path names for the categories and place them into the hash map
            HashMap<String, Integer> result = new HashMap<>();
            // Example: rows (1, 0, "Hardware") and (5, 1, "Printer") yield "Hardware" mapped to 1
            // and "Hardware\Printer" mapped to 5; if two categories build the same path, the later
            // put in HashMap iteration order overwrites the earlier one.
            for( Map.Entry<Integer, String> e : names.entrySet() )
            {
                String strKey = e.getValue();
                strKey = updateKey( names, parents, e.getKey(), strKey );
                result.put( strKey, e.getKey() );
            }
            return result;
        }
        finally
        {
            if( ownConnection && connection != null )
            {
                connection.close();
            }
        }
    }

    /**
     * Prepends the parent's name with a backslash and recurses on the parent's id, so the path
     * grows leftward until a parent is absent from the map or is zero or less.
     */
    private static String updateKey( HashMap<Integer, String> names, HashMap<Integer, Integer> parents, Integer id, String strKey )
    {
        Integer parent = parents.get( id );
        if( parent != null && parent > 0 )
        {
            strKey = names.get( parent ) + "\\" + strKey;
            strKey = updateKey( names, parents, parent, strKey );
        }
        return strKey;
    }

    /**
     * Create a new article from a ticket
     *
     * @param ticketId a valid ticket ID.
     * @return the newly created article.
     */
    public static Article getArticleFromTicket( int ticketId, Font defaultFont )
    {
        TicketReader reader = TicketManager.getReader();
        TicketVO ticket = reader.getTicket( ticketId );
        Integer categoryKey = ticket.getCategoryID();
        String subject = ticket.getSubject();
        ReaStepTextVO problemText = reader.getReaStepText( ticket.getInitialReaStepID() );
        GUID ownerID = ticket.getOwnerID();
        int status = ticket.getStatusID();
        // publishFlag stays 0 in this method, so the ternary further down always yields
        // PublishState.LOCATION.
        Integer publishFlag = 0;
        long lastModified = ticket.getLastChanged();
        StringBuilder solutionBuffer = new StringBuilder();
        String solution = "";
        int lastEditorId = -1;
        // JVM default language as a fallback; it is replaced below when the owner account carries
        // a usable language.
        String languageId = Locale.getDefault().getLanguage().toLowerCase();
        int locationId = -1;

        // problem
        String problem = problemText.getText();
        // Plain text is first converted to HTML with the given font, then both plain and HTML
        // input are compacted; a null or empty problem text is kept unchanged.
        if( problem != null && !problem.isEmpty() )
        {
            if( !problemText.hasHtmlContent() )
            {
                problem = HtmlConverter.text2html( problem, defaultFont, true );
            }
            problem = HtmlConverter.getCompactHtmlText( problem, null );
        }

        // collect the texts of all steps except actions 4 and -6 as solution
        List<ReaStepVO> stepsForTicket = reader.getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
        // Steps are sorted by end date and then by step ID as a tie-breaker, so the order is
        // deterministic. Example: steps (id 7, end 100), (id 3, end 100) and (id 9, end 50) are
        // processed as 9, 3, 7.
        stepsForTicket.stream().filter( //
                                        step -> step.getActionID() != Actions.AKTION_ANFRAGEN
                                                && step.getActionID() != Actions.AKTION_ANLAGE_LOESCHEN ) //
                      .sorted( ( step1, step2 ) -> {
                          int diff = Long.compare( step1.getEndDate(), step2.getEndDate() );
                          if( diff != 0 )
                          {
                              return diff; // first compare the time
                          }
                          return Integer.compare( step1.getID(), step2.getID() ); // then compare the id
                      } ).map( step -> {
                          ReaStepTextVO reaStepText = null;
                          // Steps with action ID -4 bypass the reader and query tblRealisierung
                          // through manualSelectTextFromReaStep, which throws PersistenceException
                          // if the row is missing and so aborts the whole article build.
                          if( step.getActionID() == -4 )
                          {
                              // read the text of this step directly from the database
                              reaStepText = manualSelectTextFromReaStep(step.getID()); 
                          }
                          else
                          {
                              // get the real text value
                              reaStepText = reader.getReaStepText( step.getID() );
                          }
                                                  
                          // A null or empty text maps to null, which the forEach below skips, so
                          // such steps add neither content nor a separator.
                          String was = reaStepText.getTextWithoutDuplicate();
                          boolean isHtml = reaStepText.hasHtmlContent();
                          if( was != null && !was.isEmpty() )
                          {
                              if( !isHtml )
                              {
                                  was = HtmlConverter.text2html( was, defaultFont, true );
                              }
                              was = getInlinedHtml( was );
                              return was;
                          }
                          return null;
                      } ).forEach( solutionText -> {
                          if( solutionText != null && !solutionText.isEmpty() )
                          {
                              // The separator goes only between step texts, never before the
                              // first. Example: texts A and B give A<p><br></p><hr><p><br></p>B.
                              if( solutionBuffer.length() > 0 )
                              {
                                  // The <br> is to create an empty line between steps
                                  solutionBuffer.append( "<p><br></p><hr><p><br></p>" );
                              }
                              solutionBuffer.append( solutionText );
                          }
                      } );

        // When no step contributed text, solution stays the empty string instead of being
        // compacted.
        if( solutionBuffer.length() > 0 )
        {
            solution = HtmlConverter.getCompactHtmlText( solutionBuffer.toString(), null );
        }

        // lastEditorId stays -1 when no user is logged in, when the current account is the
        // privileged account, or when no helpdesk user ID is mapped to the account.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount != null && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( currentUserAccount.getID() ) )
        {
            int currentUserAccountID = HDUsersAndGroups.getUserID( currentUserAccount );
            if( currentUserAccountID != -1 )
            {
                lastEditorId = currentUserAccountID;
            }
        }

        // Owner values override the defaults only when they are present: a null location keeps -1,
        // and a null, empty or "xx" language keeps the JVM default.
        if( ownerID != null )
        {
            // get the languageId and locationId from the owner
            UserAccount ownerAccount = UserManager.getInstance().getUserAccount( ownerID );
            if( ownerAccount != null )
            {
                String userLanguageId = ownerAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
                Integer userLocationId = ownerAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                if( userLocationId != null )
                {
                    locationId = userLocationId;
                }

                if( userLanguageId != null && !userLanguageId.isEmpty() && !"xx".equals( userLanguageId ) )
                {
                    languageId = userLanguageId;
                }
            }
        }

        // Maps flag 1 to SUPPORTER and 2 to ALL; any other value, including the 0 set above, gives
        // LOCATION.
        PublishState publishState = publishFlag == 1
                                                     ? PublishState.SUPPORTER
                                                     : publishFlag == 2 ? PublishState.ALL : PublishState.LOCATION;

        Article article = new Article();
        // A ticket without a category gets category 0.
        article.setCategoryId( categoryKey == null ? 0 : categoryKey );
        article.setLanguageId( languageId );
        article.setLastEditorId( lastEditorId );
        article.setLastModified( lastModified );
        article.setCreatedOn( ticket.getInquiryDate() );
        article.setLocationId( locationId );
        article.setPinned( false );
        article.setProblem( problem );
        article.setPublishState( publishState );
        // A ticket with status ID -200 gets -1 as its reference; every other status keeps a
        // reference to the source ticket.
        article.setRefTicketId( status == -200 ? -1 : ticketId );
        article.setSolution( solution );
        article.setTitle( subject );
        // Runs after all other fields are set. Failures while reading attachments are logged
        // inside updateAttachmentNames and are not thrown, so the article is still returned.
        updateAttachmentNames( article );
        return article;
    }

    /**
     * Returns the was column of the tblRealisierung for the given ReaStep id.
     * 
     * @param id The id of the reaStep
     * @return A corresponding {@link ReaStepTextVO} containing the value from the database.
     */
    private static ReaStepTextVO manualSelectTextFromReaStep( int id )
    {
        // Opens a separate connection from the current configuration, which the try-with-resources
        // closes even when the query fails.
        DatabaseConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class );
        try( Connection connection = factory.getConnectionFromCurrentConfiguration() )
        {
            try( PreparedStatement pst = connection.prepareStatement( "SELECT was, ishtml FROM tblRealisierung WHERE ReaID = ?" ) )
            {
                pst.setInt( 1, id );
                try( ResultSet rs = pst.executeQuery() )
                {
                    if( rs.next() )
                    {
                        return ReaStepTextVO.of( rs.getString( "was" ), rs.getBoolean( "ishtml" ) );
                    }
                }
                // Reached only when no row matches. Because it is thrown inside the try, the catch
                // below wraps it in a second PersistenceException, as it does with any SQL error.
                throw new PersistenceException( "No ReaStep with id " + id );
            }
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
    }
    
    /**
     * @param ticketId find the attachment in this ticket.
     * @return the attachments converted to KnowledgeBaseAttachments.
     */
    public static List<KnowledgeBaseAttachment> getTicketAttachments( int ticketId )
    {
        // Returns null rather than an empty list when the attachments plugin is not loaded, so
        // callers must check for null.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            return null;
        }

        List<KnowledgeBaseAttachment> attachmentsCopied = new ArrayList<>();
        TicketAttachmentProvider provider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
        AttachmentDescriptionList attachmentsForTicket = provider.getAttachmentsForTicket( ticketId, ContextType.supporter );

        // Two passes split the ticket's attachments by the second matcher. Entries matching
        // ONLY_TRUE are copied with true as the last constructor argument, then those matching
        // ONLY_FALSE are copied with false, so the first group always precedes the second in the
        // result.
        List<AttachmentDescription> allEmbedded = attachmentsForTicket.getAttachments()
                                                                      .getMatched( BooleanMatcher.ANY, BooleanMatcher.ONLY_TRUE );

        for( AttachmentDescription description : allEmbedded )
        {
            KnowledgeBaseAttachment attachment = new KnowledgeBaseAttachment( description.getAttachmentType().getAttachmentSubContext(),
                                                                              description.getOwnerId(),
                                                                              description.getStepId(),
                                                                              description.getFileName(),
                                                                              description.getRESTfulFilePath(),
                                                                              description.getLastModified(),
                                                                              description.getFilesize(),
                                                                              true );
            attachmentsCopied.add( attachment );
        }

        List<AttachmentDescription> allAttached = attachmentsForTicket.getAttachments()
                                                                      .getMatched( BooleanMatcher.ANY, BooleanMatcher.ONLY_FALSE );
        for( AttachmentDescription description : allAttached )
        {
            KnowledgeBaseAttachment attachment = new KnowledgeBaseAttachment( description.getAttachmentType().getAttachmentSubContext(),
                                                                              description.getOwnerId(),
                                                                              description.getStepId(),
                                                                              description.getFileName(),
                                                                              description.getRESTfulFilePath(),
                                                                              description.getLastModified(),
                                                                              description.getFilesize(),
                                                                              false );
            attachmentsCopied.add( attachment );
        }

        return attachmentsCopied;

    }

    /**
     * Converts a html text to html with inline style tags.
     *
     * @param htmlText the text to convert to html
     * @return the HTML text.
     */
    static String getInlinedHtml( String htmlText )
    {
        // Package-private wrapper around HtmlConverter.getInlinedHtml, used here for each step
        // text added to the solution.
        return HtmlConverter.getInlinedHtml( htmlText );
    }

    /**
     * Return a string with the attachment pathes converted to server pathes.
     *
     * @param content convert paths in this html string.
     * @return string with converted path.
     */
    public static String convertAttachmentPathsToServer( String content )
    {
        if( content != null )
        {
            // Null content, or a session without a root URL, returns the input unchanged. The
            // match includes the opening quote, so only attribute values that start with the root
            // URL are rewritten. Example with root "R/": "R/Attachments/x" becomes
            // "Attachments/x", and "R/Attachments_1" becomes "/Attachments_1".
            String rootURL = SessionStore.getRootURL();
            if( rootURL != null )
            {
                content = content.replace( "\"" + rootURL + "Attachments/", "\"Attachments/" );
                content = content.replace( "\"" + rootURL + "Attachments_", "\"/Attachments_" );
            }
        }
        return content;
    }

    /**
     * Return a string with the attachment pathes converted to client paths.
     *
     * @param content convert paths in this html string.
     * @return string with converted path.
     */
    public static String convertAttachmentPathsToClient( String content )
    {
        if( content != null )
        {
            String rootURL = SessionStore.getRootURL();
            if( rootURL != null )
            {
                // Exact inverse of convertAttachmentPathsToServer. Example with root "R/":
                // "Attachments/x" becomes "R/Attachments/x", and "/Attachments_1" becomes
                // "R/Attachments_1".
                content = content.replace( "\"Attachments/", "\"" + rootURL + "Attachments/" );
                content = content.replace( "\"/Attachments_", "\"" + rootURL + "Attachments_" );
            }
        }
        return content;
    }

    /**
     * Updates the attachment field with the attachments from the server.
     *
     * @param article update this article
     */
    public static void updateAttachmentNames( Article article )
    {
        // Without the attachments plugin this is a no-op and leaves the article's attachment list
        // as it was.
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            KnowledgeBaseAttachmentConnectorImpl connector = new KnowledgeBaseAttachmentConnectorImpl();
            try
            {
                // Only the attachment names are stored on the article; any exception from the
                // connector is logged and leaves the previous list in place.
                List<KnowledgeBaseAttachment> attachments = connector.getAttachments( article.getArticleId(), true );
                List<String> attachmentNames = attachments.stream().map( attachment -> attachment.getName() ).collect( Collectors.toList() );
                article.setAttachment( attachmentNames );
            }
            catch( Exception e )
            {
                KnowledgeBaseServerPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Check the permission of the article for the given user account.
     *
     * @param currentUser the user to check
     * @param article the article to check
     * @throws ClientMessageException if no permission
     */
    public static void checkPermissionToReadArticle( UserAccount currentUser, Article article )
    {
        // Checks run in a fixed order: missing article, then the base knowledge base permission,
        // then the extra permission for the publish state. States not handled below, such as ALL,
        // need only the base permission.
        if( article == null )
        {
            throw new ClientMessageException(
                                              KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.notfound" ) );
        }
        // check if the user has the permission to view the knowledge base at all
        if( !SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
        {
            throw new ClientMessageException(
                                              KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.articleforbidden" ) );
        }

        // if it is supporter only, then check if the user is a member to view it
        if( article.getPublishState() == PublishState.SUPPORTER )
        {
            // Supporter-only articles additionally require the supporter permission.
            if( !SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER ) )
            {
                throw new ClientMessageException(
                                                  KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.articleforbidden" ) );
            }
        } // if it is in review, then check if the user may edit articles
        else if( article.getPublishState() == PublishState.INREVIEW )
        {
            // Articles in review are readable only by users who may edit or delete articles.
            if( !SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
            {
                throw new ClientMessageException(
                                                  KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.articleforbidden" ) );
            }
        } // if it is location only, then check if the user is in that location
        else if( article.getPublishState() == PublishState.LOCATION )
        {
            // Access is granted by the all-locations permission or by an exact location match. A
            // user with no location value gives null, which never equals the article's location,
            // so that user is denied unless they hold the all-locations permission.
            Integer userLocation = currentUser.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
            int locationId = article.getLocationId();
            if( !SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS )
                && !Integer.valueOf( locationId ).equals( userLocation ) )
            {
                throw new ClientMessageException(
                                                  KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.articleforbidden" ) );
            }
        }
    }

}
