/*
 * Builds the starting state the knowledge base client needs for the current user: the saved view
 * configuration, four permission flags, field labels and length limits for articles, and the
 * server's default font. It takes no input, so the result depends only on the user, the thread's
 * client locale and server settings. All values are collected into one InitResponseData with the
 * end user context. Font details are added afterwards, and only when the server has a default
 * font.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.InitResponseData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.KnowledgeBasePermissions;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.util.HashMap;

public class InitKnowledgeBaseHandler
                                     extends
                                     AbstractKnowledgeBaseHandler<Void, InitResponseData> {

  @Override
  public String getMethodName() {
    return "web_knowledgebase_init";
  }

  @Override
  protected InitResponseData handleRequest( HttpServletRequest request,
                                            HttpServletResponse response,
                                            Void input,
                                            UserAccount currentUser )
    throws ClientMessageException,
    ServerDataException {
    // Starts as an empty map, so the response carries an empty view configuration unless the user
    // field holds a non-empty string.
    HashMap<String, String> viewConfig = new HashMap<>();
    String viewConfigValue = currentUser.getValue( KnowledgeBaseServerPlugin.USERFIELD_KNOWLEDGEBASEVIEWCONFIG );
    if( viewConfigValue != null
        && !viewConfigValue.isEmpty() ) {
      // Parses the stored user field value as JSON into a HashMap, which replaces the empty
      // default.
      viewConfig = new Json().fromJson( viewConfigValue, HashMap.class );
    }
    ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance()
                                                                     .getSingleInstance( ServerValuesConnector.class );
    // Each of the four flags comes from a separate permission check on the current user. The flags
    // are passed in this order to KnowledgeBasePermissions.
    boolean canViewArticles = SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE );
    boolean canViewSupporterArticles = SystemPermissionChecker.hasAnyPermission( currentUser,
                                                                                 KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER );
    boolean canViewLocationArticles = SystemPermissionChecker.hasAnyPermission( currentUser,
                                                                                KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS );

    boolean canEditArticles = SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE );

    final KnowledgeBasePermissions knowledgeBasePermissions = new KnowledgeBasePermissions( canViewArticles,
                                                                                            canViewSupporterArticles,
                                                                                            canViewLocationArticles,
                                                                                            canEditArticles );
    // Field metadata uses the language of the thread's client locale. Every article field gets a
    // display name keyed by its enum constant name, but only title, problem and solution also get
    // a maximum length.
    FieldInformation fi = new FieldInformation( ClientLocale.getThreadLocale().getLanguage() );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_TITLE.name(),
                            translate( Article.ArticleKeys.ARTICLE_TITLE ) );
    // Titles are limited to 255 characters. Problem and solution below get a limit of
    // Integer.MAX_VALUE / 2.
    fi.addFieldMaxLength( Article.ArticleKeys.ARTICLE_TITLE.name(), 255 );
    // Category, language and location reuse the labels of the matching ticket and user fields
    // instead of knowledge base messages.
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_CATEGORYID.name(),
                            Tickets.FIELD_CATEGORY_ID.getLabel() );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_LANGUAGEID.name(),
                            HDUsersAndGroups.FIELD_LANGUAGE.getLabel() );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_PUBLISHSTATE.name(),
                            translate( Article.ArticleKeys.ARTICLE_PUBLISHSTATE ) );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_LOCATIONID.name(),
                            HDUsersAndGroups.FIELD_LOCATION_ID.getLabel() );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_PROBLEM.name(),
                            translate( Article.ArticleKeys.ARTICLE_PROBLEM ) );
    fi.addFieldMaxLength( Article.ArticleKeys.ARTICLE_PROBLEM.name(), Integer.MAX_VALUE / 2 );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_SOLUTION.name(),
                            translate( Article.ArticleKeys.ARTICLE_SOLUTION ) );
    fi.addFieldMaxLength( Article.ArticleKeys.ARTICLE_SOLUTION.name(), Integer.MAX_VALUE / 2 );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_REFTICKETID.name(),
                            translate( Article.ArticleKeys.ARTICLE_REFTICKETID ) );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_CREATEDON.name(),
                            translate( Article.ArticleKeys.ARTICLE_CREATEDON ) );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_LASTMODIFIED.name(),
                            translate( Article.ArticleKeys.ARTICLE_LASTMODIFIED ) );
    fi.addFieldDisplayName( Article.ArticleKeys.ARTICLE_LASTEDITORID.name(),
                            translate( Article.ArticleKeys.ARTICLE_LASTEDITORID ) );
    // The context type is fixed to end user here, whatever the permission flags above say.
    InitResponseData initResponseData = new InitResponseData( viewConfig,
                                                              knowledgeBasePermissions,
                                                              fi,
                                                              ContextType.enduser );
    // Without a server default font, family and size stay unset in the response. Otherwise a 12
    // point font is sent as its family name plus the size string "12pt".
    Font defaultFont = serverValuesConnector.getDefaultFont();
    if( defaultFont != null ) {
      initResponseData.setDefaultFontFamily( defaultFont.getFamily() );
      initResponseData.setDefaultFontSize( defaultFont.getSize() + "pt" );
    }
    return initResponseData;
  }

  /**
   * Looks up a localized label under "Field." plus the enum constant name, so ARTICLE_TITLE reads
   * the message "Field.ARTICLE_TITLE".
   */
  private String translate(Article.ArticleKeys articleKey) {
    return KnowledgeBaseServerPlugin.MSG.getMsg("Field." + articleKey.name());
  }
}
