/*
 * Loads the full details of one knowledge base article for the current user. The article is
 * fetched first. Then the code resolves its category (including deleted ones), its location, the
 * user's feedback and favorite flag, attachments when that plugin is loaded, and the reference
 * ticket when the ticketlist plugin is loaded and the ticket is accessible. All of this is copied
 * field by field into one ArticleDetails, which is wrapped in the response.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;
import com.inet.helpdesk.plugins.knowledgebase.api.Feedback;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.plugins.knowledgebase.server.Location;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.ArticleDetails;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadArticleDetailsRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadArticleDetailsResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoadArticleDetails
                               extends
                               AbstractKnowledgeBaseHandler<LoadArticleDetailsRequestData, LoadArticleDetailsResponseData> {

  @Override
  public String getMethodName() {
    return "web_knowledgebase_loadarticledetails";
  }

  @Override
  protected LoadArticleDetailsResponseData handleRequest( HttpServletRequest request,
                                                          HttpServletResponse response,
                                                          LoadArticleDetailsRequestData input,
                                                          UserAccount currentUser )
    throws ClientMessageException,
    ServerDataException {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Every later step reads from this article, so it is resolved first through
    // getArticleIfPermitted with the requested id.
    Article article = getArticleIfPermitted( input.getArticleId(), currentUser );

    KnowledgeBaseConnector knowledgeBaseConnector =
                                                  ServerPluginManager.getInstance()
                                                                                             .getSingleInstance( KnowledgeBaseConnector.class );
    // The user's favorite ids are loaded only to decide the favorite flag further down.
    Set<Integer> favoriteArticleIds =
                                    knowledgeBaseConnector.getFavoriteArticleIds( HDUsersAndGroups.getUserID( currentUser ) );

    Category category = null;
    // The live category manager is tried first. A null result means the category is unknown there,
    // so the deleted categories linked to this one article are searched instead. If none of them
    // matches the id, the category stays null.
    CategoryVO categoryVO = CategoryManager.getInstance().get( article.getCategoryId() );
    if( categoryVO == null ) {
      HashSet<Integer> articleId = new HashSet<>();
      articleId.add( input.getArticleId() );
      for( Category cat : knowledgeBaseConnector.getAllDeletedCategories( currentUser, articleId ) ) {
        if( cat.getId() == article.getCategoryId() ) {
          category = new Category( cat.getId(), cat.getKey(), cat.getDisplayName() );
          break;
        }
      }
    } else {
      String categoryDisplayName = categoryVO.getDisplayValue();
      // A category the manager still knows but marks as deleted keeps its name, wrapped in the
      // deleted-category message with that name as argument.
      if( categoryVO.isDeleted() ) {
        categoryDisplayName = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted", categoryDisplayName );
      }
      // The category path becomes the key of the Category sent to the client.
      category = new Category( categoryVO.getId(), categoryVO.getPath(), categoryDisplayName );
    }

    ArrayList<Entry> locations = DataHandler.getLocationEntries();
    // Location stays null when no location entry carries the article's location id.
    Location location = findLocation( locations, article.getLocationId() );


    Feedback feedBack = knowledgeBaseConnector.getFeedback( article.getArticleId(),
                                                            HDUsersAndGroups.getUserID( currentUser ) );

    boolean favorite = favoriteArticleIds.contains( article.getArticleId() );

    List<KnowledgeBaseAttachment> attachments = null;
    // Attachments stay null, not an empty list, when the attachments plugin is not loaded.
    if( spm.isPluginLoaded( "attachments" ) ) {
      KnowledgeBaseAttachmentConnector kbac =
                                            spm.getSingleInstance( KnowledgeBaseAttachmentConnector.class );
      attachments = kbac.getAttachments( input.getArticleId(), false );
    }

    ArticleDetails articleDetails = new ArticleDetails();
    articleDetails.setArticleId( article.getArticleId() );
    articleDetails.setTitle( article.getTitle() );
    // Problem and solution texts pass through KnowledgeBaseUtils.convertAttachmentPathsToClient
    // before reaching the client, while the title is copied as is.
    articleDetails.setProblem( KnowledgeBaseUtils.convertAttachmentPathsToClient( article.getProblem() ) );
    articleDetails.setSolution( KnowledgeBaseUtils.convertAttachmentPathsToClient( article.getSolution() ) );
    articleDetails.setPublishState( article.getPublishState() );
    articleDetails.setLanguageId( article.getLanguageId() );

    int refTicketId = article.getRefTicketId();
    // if the reference ticketid is -1 the article doesn't have one
    if( refTicketId != -1 ) {
      // The reference is reset to -1 in three cases: the ticketlist plugin is not loaded, the
      // lookup returns no ticket, or the permission checker reports no access to it. A reference
      // id of 42 therefore reaches the client only together with that ticket's subject.
      if( spm.isPluginLoaded( "ticketlist" ) ) {
        TicketDataConnector tdc = spm.getSingleInstance( TicketDataConnector.class );
        Ticket ticket = tdc.getTicket( ContextType.supporter, refTicketId, TicketDataConnector.TicketText.NONE );
        if( ticket != null ) {
          TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker()
                                                                      .getTicketPermissionInfo( ticket.getId() );
          // Clearing the ticket here lets the single null check below handle both a missing and an
          // inaccessible ticket.
          if( !ticketPermissionInfo.hasAnyAccessToTicket() ) {
            ticket = null;
          }
        }
        if( ticket == null ) {
          refTicketId = -1;
        } else {
          articleDetails.setRefTicketSubject( ticket.getValue( Field.TICKETDATA_SUBJECT, String.class ) );
        }
      } else {
        refTicketId = -1;
      }
    }
    articleDetails.setRefTicketId( refTicketId );

    articleDetails.setLocation( location );
    articleDetails.setCategory( category );

    int lastEditorId = article.getLastEditorId();
    // The last editor is sent as the account ID string only when an account exists for the stored
    // editor id. Otherwise the field is left unset.
    UserAccount userAccount = HDUsersAndGroups.getUserAccount( lastEditorId );
    if( userAccount != null ) {
      articleDetails.setLastEditor( userAccount.getID().toString() );
    }

    articleDetails.setCreatedOn( article.getCreatedOn() );
    articleDetails.setLastModified( article.getLastModified() );
    articleDetails.setFeedBack( feedBack );
    articleDetails.setPinned( article.isPinned() );
    articleDetails.setFavorite( favorite );
    articleDetails.setAttachments( attachments );
    return new LoadArticleDetailsResponseData( articleDetails );
  }


  /**
   * Searches the location entries in order. Returns null for a null list or when no entry's id
   * equals locationId; otherwise builds a new Location from the first matching entry's id and
   * display name.
   */
  private Location findLocation( ArrayList<Entry> data, int locationId ) {
    if( data == null ) {
      return null;
    }
    for( Entry e : data ) {
      if( e.getId() == locationId ) {
        return new Location( e.getId(), e.getDisplayName() );
      }
    }
    return null;
  }
}
