/*
 * Decides whether the current user may see one article. The general knowledge base permission
 * gates everything. The article is then loaded through a lazily looked-up connector, and its
 * publish state picks the rule, from a specific permission up to a match on the user's location.
 * Load failures, missing articles and unlisted states all count as no access.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Check if the current user can see an article.
 */
@InternalApi
public class CheckArticlePermission implements UserDefinedFunction
{
  /**
   * Looked up on first use and reused for this instance's later calls.
   */
  private KnowledgeBaseConnector kbc;

  /**
   * Check if the current user can see an article.
   *
   * @param articleId id of the article
   * @return true if the user can see it
   */
  public boolean hasAccessToKnowledgeBaseArticle( int articleId )
  {
    if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
    {
      return false;
    }
    if( kbc == null )
    {
      ServerPluginManager manager = ServerPluginManager.getInstance();
      kbc = manager.getSingleInstance(KnowledgeBaseConnector.class);
    }

    Article article;
    try
    {
      article = kbc.getArticle( articleId );
    }
    catch( ServerDataException e )
    {
      // A failed load is logged and denied rather than thrown.
      KnowledgeBaseServerPlugin.LOGGER.error( e );
      return false;
    }

    if( article == null )
    {
      return false;
    }
    PublishState publishState = article.getPublishState();
    switch( publishState )
    {
      case INREVIEW:
        // In-review articles need the edit/delete permission.
        return (SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ));
      case SUPPORTER:
        return (SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER ));
      case LOCATION:
        // The all-locations permission skips the location comparison.
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS ) )
        {
        // allow access regardless of the location
          return true;
        }
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Without a current account, or without a location on it, location-bound articles are
        // denied.
        if( user == null )
        {
          return false;
        }
        Integer locationId = user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        if( locationId == null )
        {
          return false;
        }
        return (locationId == article.getLocationId() );
      case ALL:
        return true;
      // Any other publish state is denied.
      default:
        return false;
    }
  }

}
