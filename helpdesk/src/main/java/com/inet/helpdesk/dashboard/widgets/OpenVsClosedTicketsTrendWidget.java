/*
 * Charts, for each of the last N days (default 7), how many visible tickets were opened and how
 * many were closed. Two search delegates each hold, per client, the set of ticket ids matching
 * their query. A change in either set calls getTicketsTrendAndSend, which waits until both sets
 * exist, counts the ids per client-timezone day using the search engine's date index, and sends
 * one category per day with an opened row and a closed row. register and unregister always act on
 * both delegates together, and the day count comes from the settings built in appendSetting.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Displays a chart comparing opened versus closed tickets over a configurable number of days (default 7).
 * Each day uses its localized short date as category label.
 */
public class OpenVsClosedTicketsTrendWidget extends AbstractMultiValueDashboardWidget implements AbstractTicketWidget
{
  /**
   * Settings key for the day count; both delegates add it to the keys they return from
   * dataRelevantKeys.
   */
  private static final String OPTION_DAYS_TO_SHOW = "days.to.show";

  /**
   * Fallback when the setting is missing or not a number, and the default shown in the settings
   * form.
   */
  private static final int    DAYS_TO_SHOW        = 7;

  /**
   * Holds ids of tickets whose inquiry date lies at or after the start of the window.
   */
  private WidgetTicketSearchDelegate<Set<Integer>> delegate_openedTickets = new WidgetTicketSearchDelegate<Set<Integer>>()
  {
    @Override
    protected void onDataChanged( Set<Integer> tickets, @Nonnull ClientWidgetKey clientKey,
                                  @Nonnull Map<String, Object> settings )
    {
      getTicketsTrendAndSend( clientKey, settings );
    }

    @Nonnull
    @Override
    protected SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery,
                                                 @Nonnull Map<String, Object> settings )
    {
      long now = System.currentTimeMillis();
      Integer daysToShow = getDaysToShow( settings );
      // The window starts daysToShow full 24-hour spans before now, so 7 days subtracts
      // 604,800,000 ms. The long literals keep the product in long, because an int product would
      // overflow from 25 days on.
      long daysAgo = now - ( daysToShow.intValue() * 24L * 60L * 60L * 1000L );

      AndSearchExpression baseExp = new AndSearchExpression();
      // Limits results to tickets the account may see; when this returns null, only the configured
      // filter and the supporter condition restrict the search.
      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID,
                                                                                                                                             ClientLocale.getThreadLocale() );

      if( globalSearchExpressionForAllVisibleTickets != null )
      {
        baseExp.add( globalSearchExpressionForAllVisibleTickets );
      }
      // Adds the ticket filter chosen in the widget settings.
      HDWidgetUtils.addTicketFilterToExpression( baseExp, settings );
      // For supporters, tickets whose bundleslave attribute is true are left out.
      if( HDUsersAndGroups.isSupporter() )
      {
        baseExp.add( new SearchCondition( "bundleslave", SearchCondition.SearchTermOperator.Equals, Boolean.FALSE ) );
      }
      AndSearchExpression openedExp = new AndSearchExpression();
      openedExp.add( baseExp );
      // Opened tickets have only a lower bound on the inquiry date, unlike the closed query.
      openedExp.add( new SearchCondition( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), SearchCondition.SearchTermOperator.GE, daysAgo ) );
      return new SearchCommand( openedExp );
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
      Set<String> dataRelevantKeys = super.dataRelevantKeys();
      dataRelevantKeys.add( OPTION_DAYS_TO_SHOW );
      return dataRelevantKeys;
    }
  };

  /**
   * Holds ids of tickets closed between the window start and the moment the command is built.
   */
  private WidgetTicketSearchDelegate<Set<Integer>> delegate_closedTickets = new WidgetTicketSearchDelegate<Set<Integer>>()
  {
    @Override
    protected void onDataChanged( Set<Integer> tickets, @Nonnull ClientWidgetKey clientKey,
                                  @Nonnull Map<String, Object> settings )
    {
      getTicketsTrendAndSend( clientKey, settings );
    }

    @Nonnull
    @Override
    protected SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery,
                                                 @Nonnull Map<String, Object> settings )
    {
      long now = System.currentTimeMillis();
      Integer daysToShow = getDaysToShow( settings );
      long daysAgo = now - ( daysToShow.intValue() * 24L * 60L * 60L * 1000L );

      AndSearchExpression baseExp = new AndSearchExpression();
      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID,
                                                                                                                                             ClientLocale.getThreadLocale() );

      if( globalSearchExpressionForAllVisibleTickets != null )
      {
        baseExp.add( globalSearchExpressionForAllVisibleTickets );
      }
      HDWidgetUtils.addTicketFilterToExpression( baseExp, settings );
      if( HDUsersAndGroups.isSupporter() )
      {
        baseExp.add( new SearchCondition( "bundleslave", SearchCondition.SearchTermOperator.Equals, Boolean.FALSE ) );
      }
      AndSearchExpression closedExp = new AndSearchExpression();
      closedExp.add( baseExp );
      closedExp.add( new SearchCondition( Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), SearchCondition.SearchTermOperator.GE, daysAgo ) );
      // The upper bound leaves out close dates later than the moment this command was built.
      closedExp.add( new SearchCondition( Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), SearchCondition.SearchTermOperator.LE, now ) );
      return new SearchCommand( closedExp );
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
      Set<String> dataRelevantKeys = super.dataRelevantKeys();
      dataRelevantKeys.add( OPTION_DAYS_TO_SHOW );
      return dataRelevantKeys;
    }
  };

  /**
   * Creates a new instance of {@link OpenVsClosedTicketsTrendWidget}.
   */
  public OpenVsClosedTicketsTrendWidget()
  {
    super( "helpdesk.openvsclosedticketstrend", null, null );
  }

  @Override
  public URL getIcon()
  {
    return getClass().getResource( "tickets_open_close.svg" );
  }

  /**
   * Registers both delegates so that a change in either query reaches getTicketsTrendAndSend.
   */
  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    delegate_closedTickets.register( clientID, definition );
    delegate_openedTickets.register( clientID, definition );
  }

  /**
   * Both delegates call this, and synchronized makes those calls run one at a time. Nothing is
   * sent until both delegates have a value for the client.
   */
  private synchronized void getTicketsTrendAndSend( @Nonnull ClientWidgetKey clientKey,
                                                    @Nonnull Map<String, Object> settings )
  {
    // Captured once, so the day columns are based on the moment the data changed, not on when the
    // supplier runs.
    long now = System.currentTimeMillis();

    Set<Integer> closedTickets = delegate_closedTickets.getValue( clientKey );
    Set<Integer> openedTickets = delegate_openedTickets.getValue( clientKey );
    if( closedTickets == null || openedTickets == null )
    {
      return;
    }
    // The chart data is built inside a supplier that is handed to sendValues.
    Supplier<MultiValue> supplier = () -> {
      Integer daysToShow = getDaysToShow( settings );
      Map<String, Integer> openedByDay = groupTicketsByDay( openedTickets, true );
      Map<String, Integer> closedByDay = groupTicketsByDay( closedTickets, false );

      List<Object> categories = new ArrayList<>();
      List<Object> openedValues = new ArrayList<>();
      List<Object> closedValues = new ArrayList<>();
      // Category labels use the client's short date format and time zone, so each label names the
      // same day as the key from formatDayKey.
      SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance( DateFormat.SHORT,
                                                                                        ClientLocale.getThreadLocale() );
      dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
      // Runs oldest first. With 3 days the timestamps are now minus 2 days, now minus 1 day and
      // now, and any day with no tickets gets a 0.
      for( int i = daysToShow.intValue() - 1; i >= 0; i-- )
      {
        long dayTimestamp = now - ( i * 24L * 60L * 60L * 1000L );
        String dayKey = formatDayKey( dayTimestamp );
        categories.add( dateFormat.format( new Date( dayTimestamp ) ) );
        openedValues.add( openedByDay.getOrDefault( dayKey, Integer.valueOf( 0 ) ) );
        closedValues.add( closedByDay.getOrDefault( dayKey, Integer.valueOf( 0 ) ) );
      }
      MultiValue values = new MultiValue( categories );
      values.addRow( MSG.getMsg( "helpdesk.tickets.opened" ), null, openedValues );
      values.addRow( MSG.getMsg( "helpdesk.tickets.closed" ), null, closedValues );
      return values;
    };

    sendValues( clientKey, supplier, settings );
  }

  /**
   * Accepts an Integer or a trimmed numeric String: " 14 " gives 14, while "abc" or a missing
   * value gives 7. No range check happens here, so 0 would give an empty chart; the form's
   * validator asks for a positive value.
   */
  private @Nonnull Integer getDaysToShow( Map<String, Object> settings )
  {
    Integer daysToShow = null;
    Object rawValue = settings.get( OPTION_DAYS_TO_SHOW );
    if( rawValue instanceof Integer )
    {
      daysToShow = (Integer)rawValue;
    }
    else if( rawValue instanceof String )
    {
      try
      {
        daysToShow = Integer.valueOf( ( (String)rawValue ).trim() );
      }
      catch( NumberFormatException ex )
      {
        // use default
      }
    }
    if( daysToShow == null )
    {
      daysToShow = DAYS_TO_SHOW;
    }
    return daysToShow;
  }

  /**
   * Walks the search engine's index for the inquiry or close date, keeping only ids in the given
   * set. Each entry pairs one date value with the ids that share it, and the counts are summed per
   * day key. An empty set returns an empty map without touching the index.
   */
  private Map<String, Integer> groupTicketsByDay( Set<Integer> tickets, boolean useInquiryDate )
  {
    Map<String, Integer> result = new HashMap<>();
    if( tickets.isEmpty() )
    {
      return result;
    }
    Iterator<Map.Entry<Object, Set<Integer>>> entryIterator = TicketManager.getReader()
                                                                           .getSearchEngine()
                                                                           .createEntryIterator( useInquiryDate ? Tickets.ATTRIBUTE_INQUIRY_DATE.getSearchTag()
                                                                                                                : Tickets.ATTRIBUTE_CLOSE_DATE.getSearchTag(),
                                                                                                 null, id -> {
                                                                                                   return tickets.contains( id );
                                                                                                 } );
    entryIterator.forEachRemaining( entry -> {
      // Keys are read as Long timestamps, and entries without a date are skipped.
      Long dateValue = (Long)entry.getKey();
      if( dateValue == null )
      {
        return;
      }
      if( dateValue != null )
      {
        String dayKey = formatDayKey( dateValue );
        // Adds counts from several timestamps that fall on the same day: entries of 3 and 2 ids on
        // one day give 5.
        result.merge( dayKey, Integer.valueOf( entry.getValue().size() ),
                      ( ov, nv ) -> Integer.valueOf( ov.intValue() + nv.intValue() ) );
      }
    } );
    return result;
  }

  /**
   * Formats the given timestamp as ISO day key (yyyy-MM-dd) in client timezone.
   *
   * @param timestamp the timestamp in milliseconds
   * @return the day key
   */
  private String formatDayKey( long timestamp )
  {
    // Day boundaries follow the client time zone, so a ticket at 23:30 UTC counts toward the next
    // day for a client at UTC+2.
    return Instant.ofEpochMilli( timestamp )
                  .atZone( ClientTimezone.getTimeZone().toZoneId() )
                  .toLocalDate()
                  .format( DateTimeFormatter.ISO_LOCAL_DATE );
  }

  /**
   * Unregisters both delegates, mirroring register.
   */
  @Override
  public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    delegate_closedTickets.unregister( clientID, definition );
    delegate_openedTickets.unregister( clientID, definition );
  }

  @Nonnull
  @Override
  public UIBuilder getUIBuilder()
  {
    // Setting keys in the built UI are prefixed with the extension name and a dot.
    return new TicketFilterUIBuilder( MSG, getExtensionName() + "." );
  }

  @Override
  @Nonnull
  protected List<@Nonnull String> getRepresentations()
  {
    // Offers the inherited representations except pie and doughnut.
    List<@Nonnull String> representations = super.getRepresentations();
    representations.remove( "pie" );
    representations.remove( "doughnut" );
    return representations;
  }

  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    // Settings group holding the day count input, which defaults to "7", and the ticket filter
    // option.
    UIGroup timeGroup = ui.group( "time.group", MSG.getMsg( "data.options" ) );
    timeGroup.input()
             .fixedNumber( OPTION_DAYS_TO_SHOW, MSG.getMsg( "helpdesk.time.days.to.show.label" ), null,
                           String.valueOf( DAYS_TO_SHOW ) );
    // Requires a positive integer for the day count in the form.
    WidgetValidators.addValidatorIntegerMustBePositive( ui, OPTION_DAYS_TO_SHOW,
                                                        MSG.getMsg( "helpdesk.time.days.to.show.label" ), false );

    HDWidgetUtils.appendTicketFilterOption( ui, MSG, timeGroup );

    // New widgets default to a line chart with the legend on top.
    ui.defaultValue( "representation", "line" );
    ui.defaultValue( "legend_position", "TOP" );
  }
}
