/*
 * Turns chat text into knowledge base lookups and answers for the bot commands. It pulls "#number"
 * references out of text and hands each resolved, permission-checked article (or null) to a
 * callback. It also runs a keyword search from "kb search ..." text and renders an article, or an
 * unknown-article notice, into a BotResponseFormatter. Connector lookup, article loading and
 * access checks all go through the shared INSTANCE, so the protected *Impl methods are where a
 * subclass can replace that behaviour.
 */
package com.inet.helpdesk.plugins.knowledgebase.bot;

import com.inet.annotations.InternalApi;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.collaboration.bot.BotResponseFormatter.BotResponseField;
import com.inet.collaboration.bot.BotResponseFormatter.BotResponseLinkValueImpl;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChanged;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.CheckArticlePermission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class KnowledgeBaseBotUtils
{
  /**
   * Matches a digit directly after '#' plus the following run of characters that are neither
   * spaces nor letters. Any '#' in the text counts, not only one after a command word: for "kb
   * #42, see #7x" it yields "42," and "7".
   */
  private static final Pattern KB_ID = Pattern.compile( "(?i)(?<=#)\\d[^ a-zA-Z]*" );

  private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<String>( ConfigKey.SERVER_URL );

  public static final String SEARCH_REGEX = "(?i)(kb|wb|faq)\\s+(suche|search|s)\\s+(.*)";

  private static final Pattern SEARCH_PATTERN = Pattern.compile( SEARCH_REGEX );

  /**
   * Calls the handler once per match, in text order. Unknown ids and articles the current user may
   * not see both arrive as null, so callers cannot tell them apart.
   */
  public static void extractKnowledgeBaseArticlesFromText( @Nonnull String text,
                                                           @Nonnull Consumer<@Nullable Article> handler )
      throws ServerDataException
  {
    Matcher m = KB_ID.matcher( text );
    while( m.find() )
    {
      String match = m.group();
      // Strips the separators the pattern lets through, so "1.234" becomes "1234". A digit run
      // beyond int range makes parseInt throw NumberFormatException out of this method.
      match = match.replaceAll( "[^0-9]", "" );
      int kbID = Integer.parseInt( match );

      Article article = getArticle( kbID );
      if( article == null )
      {
        handler.accept( null );
        continue;
      }

      if( hasAccessTo( article ) )
      {
        handler.accept( article );
      }
      else
      {
        handler.accept( null );
      }
    }
  }

  /**
   * Not final, so assigning a subclass instance here redirects every static helper below.
   */
  static KnowledgeBaseBotUtils INSTANCE = new KnowledgeBaseBotUtils();

  protected Article getArticleImpl( int kbID ) throws ServerDataException
  {
    KnowledgeBaseConnector kbConnector = KnowledgeBaseBotUtils.getKnowledgeBaseConnector();
    return kbConnector.getArticle( kbID );
  }

  private static Article getArticle( int kbID ) throws ServerDataException
  {
    return INSTANCE.getArticleImpl( kbID );
  }

  protected boolean hasAccessToImpl( Article article )
  {
    return new CheckArticlePermission().hasAccessToKnowledgeBaseArticle( article.getArticleId() );
  }

  private static boolean hasAccessTo( Article article )
  {
    return INSTANCE.hasAccessToImpl( article );
  }

  public static void runKnowledgeBaseSearchFromText( @Nonnull String text,
                                                     @Nonnull Consumer<@Nonnull ArticleSearchResult> handler )
      throws ServerDataException
  {
    // find() lets the command appear anywhere in the text, and without a match the handler is
    // never called. Group 3 is everything after the search word up to the line end, so "kb s
    // printer setup" gives "printer setup".
    Matcher m = SEARCH_PATTERN.matcher( text );
    if( m.find() )
    {
      String searchTerm = m.group( 3 );
      KnowledgeBaseConnector kbConnector = getKnowledgeBaseConnector();
      // The search term fills both text arguments and the other arguments are fixed. The search
      // runs for the current user account.
      ArticleSearchResult result = kbConnector.searchArticles( UserManager.getInstance().getCurrentUserAccount(),
                                                               searchTerm,
                                                               searchTerm,
                                                               -1,
                                                               "",
                                                               5 );
      handler.accept( result );
    }
  }

  protected KnowledgeBaseConnector getKnowledgeBaseConnectorImpl()
  {
    return ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
  }

  private static KnowledgeBaseConnector getKnowledgeBaseConnector()
  {
    return INSTANCE.getKnowledgeBaseConnectorImpl();
  }

  /**
   * A null article yields only the unknown-article message. Otherwise it posts one response headed
   * "title (#id)" that links to the article page and lists subject, category, an optional
   * reference ticket, the last change and a link field.
   */
  public static void postArticleToFormatter( BotResponseFormatter botResponseFormatter, Article article )
  {
    if( article != null )
    {
      String title = article.getTitle();

      int cat = article.getCategoryId();
      CategoryVO catVO = CategoryManager.getInstance().get( cat );
      // A category id with no known category shows "-".
      String category = catVO == null ? "-" : catVO.getDisplayValue();

      String date = DateTimeUtils.dateTimeToShortFormat( article.getLastModified() );

      String baseURL = EXTERNAL_URL.get();
      // A trailing slash on the server URL is dropped so the appended path joins with exactly one
      // slash.
      if( baseURL.endsWith( "/" ) )
      {
        baseURL = baseURL.substring( 0, baseURL.length() - 1 );
      }
      String ticketURL = baseURL + "/knowledgebase/article/" + article.getArticleId();

      String refTicketID = "" + article.getRefTicketId();

      List<BotResponseField> list = new ArrayList<BotResponseField>();

      list.add( dataField( Tickets.FIELD_SUBJECT.getLabel(), title ) );
      list.add( dataField( Tickets.FIELD_CATEGORY_ID.getLabel(), category ) );
      // A reference ticket id of -1 counts as none, and its field is left out.
      if( !"-1".equals( refTicketID ) )
      {
        list.add( dataField( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.fieldlabel.refticketid" ), refTicketID ) );
      }
      // The definition object is created only to obtain the last-changed column label.
      list.add( dataField( new TicketFieldDefinitionLastChanged( 0 ).getDisplayName(), date ) );
      list.add( new BotResponseField( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.fieldlabel.link" ),
                                      new BotResponseLinkValueImpl( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.fieldlabel.gotoarticle" ),
                                                                    ticketURL ) ) );

      botResponseFormatter.formatResponse( title + " (#" + article.getArticleId() + ")", ticketURL, list );
    }
    else
    {
      botResponseFormatter.formatResponse( KnowledgeBaseServerPlugin.MSG.getMsg( "bot.unknownarticle" ) );
    }
  }

  private static BotResponseField dataField( String translatedKey, String value )
  {
    // The value is captured now, and the supplier returns that same string on every call.
    return new BotResponseField( translatedKey, () -> value );
  }

}
