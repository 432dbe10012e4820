/*
 * Feeds knowledge base content to the AI plugin. Keywords are fuzzy-searched over problem,
 * solution and title, and the hits are loaded and filtered by a configured minimum publish state.
 * Matches come back as JSON question/answer pairs, at most maxResults of them. Searching and
 * loading run inside a privileged user account scope that try-with-resources closes on every exit.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.search.FuzzySearch;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link AIInformationSource} for the knowledge base.
 */
public class KnowledgeBaseAIInformationSource implements AIInformationSource
{

  private static final String KEY = "knowledgebase";

  private static final String CONFIG_KB_MIN_PUBLISH_STATE = "ai.livesupport.knowledgebaseMinPublishState";

  private static final String CONFIG_MESSENGER_KB_MIN_PUBLISH_STATE = "ai.messengers.knowledgebaseMinPublishState";

  @Override
  public @Nonnull String getExtensionName()
  {
    return KEY;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return KnowledgeBaseServerPlugin.MSG.getMsg( "aiInformationSource.displayName" );
  }

  /**
   * Searches the knowledge base for the keywords and returns the matching articles as JSON objects
   * with the keys "customerQuestion" and "supporterAnswer".
   */
  @Override
  public @Nonnull List<@Nonnull String> getContext( @Nonnull List<@Nonnull String> keywords, int maxResults )
  {
    // A zero or negative limit returns before any lookup.
    if( maxResults <= 0 )
    {
      return List.of();
    }

    try( UserAccountScope priv = UserAccountScope.createPrivileged() )
    {
      String keywordsString = String.join( " ", keywords );
      // An empty keyword list joins to "" and returns an empty list.
      if( StringFunctions.isEmpty( keywordsString ) )
      {
        return List.of();
      }

      KnowledgeBaseConnector knowledgebase = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
      FuzzySearch<Integer> search = knowledgebase.createFuzzySearch( Article.ArticleKeys.ARTICLE_PROBLEM,
                                                                     Article.ArticleKeys.ARTICLE_SOLUTION,
                                                                     Article.ArticleKeys.ARTICLE_TITLE );
      List<Integer> articles = search.search( keywordsString );
      PublishState minPublishState = resolveMinPublishState();

      List<@Nonnull String> result = new ArrayList<>();
      // Hits are walked in search order, and the loop stops once maxResults entries are kept, so
      // filtered-out articles do not count toward the limit.
      for( Integer articleId : articles )
      {
        if( result.size() >= maxResults )
        {
          break;
        }
        try
        {
          Article article = knowledgebase.getArticle( articleId );
          // Compares enum declaration order: an article passes when its state is declared at or
          // after the minimum, so reordering PublishState changes what is returned.
          if( article != null && article.getPublishState().ordinal() >= minPublishState.ordinal() )
          {
            // HTML is reduced to plain text, and an empty problem falls back to the article title.
            String problem = HtmlConverter.html2text( article.getProblem() );
            String answer = HtmlConverter.html2text( article.getSolution() );
            if( StringFunctions.isEmpty( problem ) )
            {
              problem = article.getTitle();
            }
            // Map.of rejects null values, so any remaining null becomes "" and the JSON always
            // carries both keys.
            if( problem == null )
            {
              problem = "";
            }
            if( answer == null )
            {
              answer = "";
            }

            String json = new Json().toJson( Map.of( "customerQuestion", problem, "supporterAnswer", answer) );
            result.add( json );
          }
        }
        catch( ServerDataException ex )
        {
          // A load failure does not skip the article; it is handed to ErrorCode.throwAny.
          ErrorCode.throwAny( ex );
        }
      }
      return result;
    }
  }

  private static @Nonnull PublishState resolveMinPublishState()
  {
    // The messenger key wins whenever it is present, even when blank. With the messenger key set
    // to "" and the live-support key set to a valid state, the result is still ALL.
    Object raw = ConfigurationManager.getInstance().getCurrent().getProperties().containsKey( CONFIG_MESSENGER_KB_MIN_PUBLISH_STATE )
        ? ConfigurationManager.getInstance().getCurrent().get( CONFIG_MESSENGER_KB_MIN_PUBLISH_STATE )
        : ConfigurationManager.getInstance().getCurrent().get( CONFIG_KB_MIN_PUBLISH_STATE );
    if( raw == null )
    {
      return PublishState.ALL;
    }
    // The value must be an exact constant name. valueOf is case-sensitive, so a lowercase name
    // falls back to ALL like any unknown value.
    String value = raw.toString().trim();
    if( value.isEmpty() )
    {
      return PublishState.ALL;
    }
    try
    {
      return PublishState.valueOf( value );
    }
    catch( IllegalArgumentException e )
    {
      return PublishState.ALL;
    }
  }

}
