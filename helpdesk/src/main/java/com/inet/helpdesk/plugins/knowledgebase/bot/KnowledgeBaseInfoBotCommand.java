/*
 * Bot command that answers "kb #id" style messages by resolving every "#number" in the text
 * through KnowledgeBaseBotUtils. It posts one article card, or unknown-article notice, per
 * reference, and a fallback message when nothing was referenced. Help text and examples appear
 * only for users with the knowledge base permission.
 */
package com.inet.helpdesk.plugins.knowledgebase.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link BotCommand} for knowledgebase information
 */
public class KnowledgeBaseInfoBotCommand implements BotCommand
{

  /**
   * Needs kb, wb or faq, optional whitespace, then '#' and digits, e.g. "FAQ#12" or "kb #3 and
   * #4"; the rest of the line may be anything.
   */
  private static final String KB_ID_REGEX = "(?i)(kb|wb|faq)\\s*#\\d+.*";

  @Override
  public String getCommandRegex()
  {
    return KB_ID_REGEX;
  }

  @Override
  public void respondToCommand( BotCommandContext context, String text, BotResponseFormatter botResponseFormatter )
  {

    try
    {
      // A mutable holder the lambda can set. Every callback sets it, including null ones, so the
      // not-found message appears only when the text held no '#number' at all.
      AtomicBoolean postedSomethingToFormatter = new AtomicBoolean( false );

      KnowledgeBaseBotUtils.extractKnowledgeBaseArticlesFromText( text, article ->
      {
        postedSomethingToFormatter.set( true );

        KnowledgeBaseBotUtils.postArticleToFormatter( botResponseFormatter, article );
      } );

      if( !postedSomethingToFormatter.get() )
      {
        botResponseFormatter.formatResponse( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.noarticlesfound" ) );
      }
    }
    catch( Exception e )
    {
      // Errors are only logged, and nothing further is posted.
      KnowledgeBaseServerPlugin.LOGGER.error( e );
    }

  }

  @Override
  public List<String> getSyntaxExamples()
  {
    if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
    {
      return List.of( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbinfoshortcut" ),
                      KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbinfoshortcut2" ) );
    }
    return new ArrayList<>();
  }

  @Override
  public String getHelpDescription()
  {
    if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
    {
      return KnowledgeBaseServerPlugin.MSG.getMsg( "bot.help.kbinfo" );
    }
    return null;
  }

}
