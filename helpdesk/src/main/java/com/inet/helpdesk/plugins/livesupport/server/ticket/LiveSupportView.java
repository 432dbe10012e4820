/*
 * Provides a global ticket view that lists live support tickets. It starts from the search command
 * of the global search definition and narrows it with two extra conditions: a status ID between 0
 * and 299 and the tag key from LiveSupportTicketTag. As a result, only tickets tagged by that
 * class and in that status range appear.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Global View for all inetSupport tickets
 */
public class LiveSupportView implements TicketViewFactory
{

  private static final String KEY = "livesupport";

  @Override
  public @Nonnull String getID()
  {
    return KEY;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "view.livesupport" );
  }

  @Override
  public String getDescription()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "view.livesupport.description" );
  }

  @Override
  public @Nonnull String getCategoryKey()
  {
    return "globalviews";
  }

  @Override
  public URL getIconURL( String iconKey, int size )
  {
    // The icon key and size are ignored; every call returns the same resource.
    return LiveSupportServerPlugin.class.getResource( "structure/livesupport_32.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> indexSearchEngine )
  {
    SearchCommand searchCommand = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, indexSearchEngine );
    // Conditions added here are joined by AND with the filters the global definition already
    // holds, so they only narrow its result.
    AndSearchExpression and = searchCommand.getSearchExpression();
    // For example, a ticket with status 200 is kept and one with status 300 is dropped.
    and.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 0, 299 } ) );
    and.add( new SearchCondition( "tickettags", SearchCondition.SearchTermOperator.Equals, LiveSupportTicketTag.KEY ) );
    return searchCommand;

  }
}
