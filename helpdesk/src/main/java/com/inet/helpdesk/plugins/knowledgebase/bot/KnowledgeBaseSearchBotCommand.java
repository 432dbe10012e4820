/*
 * Bot command for "kb search <terms>" messages. KnowledgeBaseBotUtils runs the search, and this
 * class posts each returned article as its own response, or a no-articles message when the result
 * is empty. Help text and syntax examples are returned only to users with the knowledge base
 * permission; others get an empty list and null.
 */
package com.inet.helpdesk.plugins.knowledgebase.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BotCommand} for knowledgebase search
 */
public class KnowledgeBaseSearchBotCommand implements BotCommand
{

  /**
   * Same text as KnowledgeBaseBotUtils.SEARCH_REGEX, whose group 3 supplies the search term, so
   * the two must be changed together. It matches e.g. "faq suche drucker" or "WB s vpn".
   */
  public static final String SEARCH_REGEX = "(?i)(kb|wb|faq)\\s+(suche|search|s)\\s+(.*)";

  @Override
  public String getCommandRegex()
  {
    return SEARCH_REGEX;
  }

  @Override
  public void respondToCommand( BotCommandContext context, String text, BotResponseFormatter botResponseFormatter )
  {
    try
    {
      KnowledgeBaseBotUtils.runKnowledgeBaseSearchFromText( text, ( ArticleSearchResult result ) ->
      {
        List<Article> articles = result.getArticles();

        // Articles are posted in result order, with one formatter call each.
        if( articles.size() > 0 )
        {
          articles.forEach( article -> KnowledgeBaseBotUtils.postArticleToFormatter( botResponseFormatter, article ) );
        }
        else
        {
          botResponseFormatter.formatResponse( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.noarticlesfound" ) );
        }
      } );
    }
    catch( Exception e )
    {
      // Errors are only logged, and nothing more is posted.
      KnowledgeBaseServerPlugin.LOGGER.error( e );
    }
  }

  @Override
  public List<String> getSyntaxExamples()
  {
    if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
    {
      return List.of( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbsearchshortcut" ),
                      KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbsearchshortcut2" ),
                      KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbsearchshortcut3" ) );
    }
    return new ArrayList<>();
  }

  @Override
  public String getHelpDescription()
  {
    if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
    {
      return KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbsearch" );
    }
    return null;
  }

}
