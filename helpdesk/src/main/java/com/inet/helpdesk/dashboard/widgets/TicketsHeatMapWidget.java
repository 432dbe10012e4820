/*
 * Counts the tickets a user can see by the pair of values they hold in two configurable ticket
 * fields, and turns those counts into heat map chart data. A search delegate builds the ticket
 * query from the widget settings. It converts the matching ticket ids into a map from
 * "value1__value2" keys to counts. On each data change it hands prepareForAxis a supplier that
 * turns that map into axis categories and a matrix of cells. Date fields are bucketed into
 * interval keys and bounded below in the query, and their empty intervals are filled in before
 * sorting. appendSetting declares the options that the other methods read back from the settings
 * map.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractHeatMapWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Widget for heat map chart visualization of two ticket fields.
 *
 */
public class TicketsHeatMapWidget extends AbstractHeatMapWidget implements AbstractTicketWidget
{
  /**
   * Settings key of the ticket field shown on the x axis. It is read by the query, by the counting
   * step and by prepareForAxis.
   */
  private static final String OPTION_FIELD1 = "field1";

  /**
   * Settings key of the field for the y axis. The validator in appendSetting rejects settings
   * where it equals the first field.
   */
  private static final String OPTION_FIELD2 = "field2";

  /**
   * Interval name used to bucket the dates of the first field. Every reader falls back to "day"
   * when the setting is absent.
   */
  private static final String OPTION_DATE_INTERVAL_1 = "dateInterval1";

  /**
   * Number of intervals shown for a date first field. Readers fall back to 10, and the value also
   * sets the lower date bound of the query.
   */
  private static final String OPTION_DATE_COUNT_1 = "dateCount1";

  /**
   * Interval and count settings of the second field, read with the same "day" and 10 fallbacks as
   * the first field's.
   */
  private static final String OPTION_DATE_INTERVAL_2 = "dateInterval2";

  private static final String OPTION_DATE_COUNT_2 = "dateCount2";

  private static final boolean ASC = true;
  
  private static final boolean DESC = false;

  /**
   * Runs the ticket search for registered clients and holds results as the key-to-count map built
   * by searchResultToValue. register and unregister only forward to it.
   */
  private WidgetTicketSearchDelegate<Map<String, Integer>> delegate;

  /**
   * Creates a new widget for tickets comparison by two fields.
   */
  public TicketsHeatMapWidget()
  {
    super( "helpdesk.heatmap", null, null );

  // The anonymous delegate supplies the steps of a refresh: the search command, the conversion of
  // hit ids into counts, and the push of chart data to the client.
  delegate = new WidgetTicketSearchDelegate<>() {
    /** {@inheritDoc} */
    @Override
    protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery, @Nonnull Map<String, Object> settings )
    {
      // All parts are AND-ed together, so each added condition can only narrow the set of tickets
      // that are counted.
      AndSearchExpression exp = new AndSearchExpression();

      // Restricts the search to tickets the account may see. When the reader returns null, no
      // visibility term is added.
      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID, ClientLocale.getThreadLocale() );
      if (globalSearchExpressionForAllVisibleTickets != null)
        exp.add( globalSearchExpressionForAllVisibleTickets );

      HDWidgetUtils.addTicketFilterToExpression( exp, settings );
      // For supporters, tickets whose bundleslave flag is true are excluded from the counted set.
      if( HDUsersAndGroups.isSupporter() )
        exp.add( new SearchCondition( "bundleslave", SearchTermOperator.Equals, Boolean.FALSE ) );

      // Add date filter if date fields are used
      String fieldKey1 = (String)settings.get( OPTION_FIELD1 );
      String fieldKey2 = (String)settings.get( OPTION_FIELD2 );
      
      // For a date field, only values on or after the start of the shown range match. For example,
      // with no interval or count stored, the range spans 10 "day" intervals.
      if( TicketsByField.isDateField( fieldKey1 ) )
      {
        String interval = (String)settings.get( OPTION_DATE_INTERVAL_1 );
        Object countObj = settings.get( OPTION_DATE_COUNT_1 );
        // A missing count defaults to 10. A stored value must be a Number, or the cast fails.
        int count = countObj != null ? ((Number) countObj).intValue() : 10;
        if( interval == null )
          interval = "day";

        // Calculate the range start date based on interval and count
        long startDate = TicketsByField.calcNormalizedDateRangeStart( interval, count );
        exp.add( new SearchCondition( fieldKey1, SearchTermOperator.GE, startDate ) );
      }

      if( TicketsByField.isDateField( fieldKey2 ) )
      {
        String interval = (String)settings.get( OPTION_DATE_INTERVAL_2 );
        Object countObj = settings.get( OPTION_DATE_COUNT_2 );
        int count = countObj != null ? ((Number) countObj).intValue() : 10;
        if( interval == null )
          interval = "day";

        // Calculate the range start date based on interval and count
        long startDate = TicketsByField.calcNormalizedDateRangeStart( interval, count );
        exp.add( new SearchCondition( fieldKey2, SearchTermOperator.GE, startDate ) );
      }


      SearchCommand cmd = new SearchCommand( exp );
      // Only listener commands get boosting expressions: a StartsWith condition with an empty
      // prefix on each non-date field that resolves to a configured field. Query commands return
      // the plain AND expression.
      if( forListenerElseForQuery )
      {
        // only ticket with the searched fields
        if( !TicketsByField.isDateField( fieldKey1 ) )
        {
          Field<?> field = TicketsByField.getConfiguredField( fieldKey1 );
          if( field != null )
            cmd.addBoostingExpression( new SearchCondition( fieldKey1, SearchTermOperator.StartsWith, "" ) );
        }

        if( !TicketsByField.isDateField( fieldKey2 ) )
        {
          Field<?> field = TicketsByField.getConfiguredField( fieldKey2 );
          if( field != null )
            cmd.addBoostingExpression( new SearchCondition( fieldKey2, SearchTermOperator.StartsWith, "" ) );
        }
      }

        return cmd;
    }

    @Override
      protected void onDataChanged( Map<String, Integer> result, @Nonnull ClientWidgetKey clientKey, @Nonnull Map<String, Object> settings )
    {
      String fieldKey1 = (String)settings.get( OPTION_FIELD1 );
      String fieldKey2 = (String)settings.get( OPTION_FIELD2 );

      // If either field key is missing, neither data nor an error is sent.
      if( fieldKey1 == null || fieldKey2 == null )
      {
          return;
        }
      // A key that does not resolve to a configured field sends a localized error naming that key
      // instead of chart data.
      Field<?> field1 = TicketsByField.getConfiguredField( fieldKey1 );
      if( field1 == null )
      {
        sendError( clientKey, MSG.getMsg( "helpdesk.error.fieldDoesNotExist", fieldKey1 ) );
        return;
      }

      Field<?> field2 = TicketsByField.getConfiguredField( fieldKey2 );
      if( field2 == null )
      {
        sendError( clientKey, MSG.getMsg( "helpdesk.error.fieldDoesNotExist", fieldKey2 ) );
        return;
      }

        // The chart data is wrapped in a supplier, so prepareForAxis runs only if and when
        // sendData invokes it.
        Supplier<Object> supplier = () -> {
          return prepareForAxis( result, settings, fieldKey1, fieldKey2 );
        };

        sendData( clientKey, supplier );
      }

    // Turns the hit ticket ids into counts per value pair. Each field's index is walked with an
    // entry iterator restricted to the hits, giving one ticket-to-value map per field. Then each
    // hit ticket adds 1 under value1 + "__" + value2, with "null" standing for a missing value.
    // Example: ticket 1 is high/open, ticket 2 is low/open and ticket 3 has neither value; the
    // result is high__open=1, low__open=1 and null__null=1.
    @Override
    protected Map<String, Integer> searchResultToValue( Set<Integer> tickets, @Nonnull Map<String, Object> settings )
    {
      String fieldKey1 = (String) settings.get( OPTION_FIELD1 );
      // If either field key is missing, an empty immutable map is returned, so nothing is plotted.
      if( fieldKey1 == null )
      {
        return Map.of();
      }

      String fieldKey2 = (String) settings.get( OPTION_FIELD2 );
      if( fieldKey2 == null )
      {
        return Map.of();
      }

      Map<String, Integer> result = new HashMap<>();

      Map<Integer, Object> ticketToField1 = new HashMap<>();
      Map<Integer, Object> ticketToField2 = new HashMap<>();
        
      // check if its date field
      boolean isDateField1 = TicketsByField.isDateField( fieldKey1 );
      boolean isDateField2 = TicketsByField.isDateField( fieldKey2 );
      
      // read intervals
      String interval1 = (String) settings.get( OPTION_DATE_INTERVAL_1 );
      String interval2 = (String) settings.get( OPTION_DATE_INTERVAL_2 );
      if( interval1 == null )
        interval1 = "day";
      if( interval2 == null )
        interval2 = "day";

      // Use final variables for lambda expressions
      String finalInterval1 = interval1;
      String finalInterval2 = interval2;

      // _ticketX_ maps _field values_ to _ticket id_
      if( isDateField1 )
      {
        Field<?> field1 = TicketsByField.getConfiguredField( fieldKey1 );
        if( field1 == null )
        {
          return Map.of();
        }
        // The filter passed to the iterator keeps only ticket ids from the search hits. Each entry
        // pairs one stored value with the tickets that hold it.
        Iterator<Entry<Object, Set<Integer>>> dateIterator = TicketManager.getReader().getSearchEngine().createEntryIterator( field1.getSearchTag(), null, i -> tickets.contains( i ) );
        dateIterator.forEachRemaining( e -> {
          Long dateValue = (Long)e.getKey();
          if( dateValue == null ) return; // Skip null values
          
          // Always compute the interval key for filled intervals support
          String computedValue = TicketsByField.computeIntervalKey( dateValue, finalInterval1 );
          
          // Tickets store the interval key rather than the raw timestamp, so all tickets in one
          // interval share a cell. A ticket met under several entries keeps the value of the last
          // entry visited.
          for( Integer ticketId : e.getValue() )
          {
            ticketToField1.put( ticketId, computedValue );
          }
          } );
      }
      else
      {
        Field<?> field1 = TicketsByField.getConfiguredField( fieldKey1 );
        if( field1 == null )
        {
          return Map.of();
        }
        // Non-date values are stored as found and become strings only when the count key is built.
        Iterator<Entry<Object, Set<Integer>>> valueIterator = TicketManager.getReader().getSearchEngine().createEntryIterator( field1.getSearchTag(), null, i -> tickets.contains( i ) );
        valueIterator.forEachRemaining( e -> {
            for( Integer ticketId : e.getValue() )
            {
            ticketToField1.put( ticketId, e.getKey() );
            }
          } );
      }

      if( isDateField2 )
      {
        Field<?> field2 = TicketsByField.getConfiguredField( fieldKey2 );
        if( field2 == null )
        {
          return Map.of();
        }
        // Uses the same bucketing as the first field, but with the second field's interval.
        Iterator<Entry<Object, Set<Integer>>> dateIterator = TicketManager.getReader().getSearchEngine().createEntryIterator( field2.getSearchTag(), null, i -> tickets.contains( i ) );
        dateIterator.forEachRemaining( e -> {
          Long dateValue = (Long)e.getKey();
          if( dateValue == null ) return; // Skip null values
          
          // Always compute the interval key for filled intervals support
          String computedValue = TicketsByField.computeIntervalKey( dateValue, finalInterval2 );
          
          for( Integer ticketId : e.getValue() )
          {
            ticketToField2.put( ticketId, computedValue );
          }
          } );
      }
      else
      {
        Field<?> field2 = TicketsByField.getConfiguredField( fieldKey2 );
        if( field2 == null )
        {
          return Map.of();
        }
        // Non-date values of the second field are collected the same way as those of the first.
        Iterator<Entry<Object, Set<Integer>>> valueIterator = TicketManager.getReader().getSearchEngine().createEntryIterator( field2.getSearchTag(), null, i -> tickets.contains( i ) );
        valueIterator.forEachRemaining( e -> {
            for( Integer ticketId : e.getValue() )
            {
            ticketToField2.put( ticketId, e.getKey() );
            }
          } );
      }

      // Build the 2D map - null values will be included, replaced with "null" string
      for( Integer ticketId : tickets )
      {
        // Both lookups return null for tickets not met during the index walks. Those tickets
        // become the "null" marker, which prepareForAxis turns back into null.
        Object field1Value = ticketToField1.get( ticketId );
        Object field2Value = ticketToField2.get( ticketId );
        
        // Always include tickets - replace null with "null" string
        String valueField1 = field1Value != null ? StringFunctions.stringValueOf( field1Value ) : "null";
        String valueField2 = field2Value != null ? StringFunctions.stringValueOf( field2Value ) : "null";
        
        // The "__" separator is what prepareForAxis splits on and rebuilds lookups with, so all
        // three places must use the same text.
        String key = valueField1 + "__" + valueField2;
        Integer count = result.get( key );
        if( count == null )
        {
          count = 1;
        }
        else
        {
          count += 1;
        }
        result.put( key, count );
      }

      // The counts, the settings and both field option keys go through
      // reGroupHeatMapHierarchicalFields. Its return value is the map that onDataChanged later
      // receives.
      return HDWidgetUtils.reGroupHeatMapHierarchicalFields( settings, result, OPTION_FIELD1, OPTION_FIELD2 );
    }

    // Adds this widget's six field, interval and count settings to the inherited data-relevant
    // keys. limit1 is not among them; it is applied only in prepareForAxis.
    @Override
    protected Set<String> dataRelevantKeys()
    {
        Set<String> dataRelevantKeys = super.dataRelevantKeys();
      dataRelevantKeys.add( OPTION_FIELD1 );
      dataRelevantKeys.add( OPTION_FIELD2 );
      dataRelevantKeys.add( OPTION_DATE_INTERVAL_1 );
      dataRelevantKeys.add( OPTION_DATE_INTERVAL_2 );
      dataRelevantKeys.add( OPTION_DATE_COUNT_1 );
      dataRelevantKeys.add( OPTION_DATE_COUNT_2 );
        return dataRelevantKeys;
      }
  };
  }

  /**
   * Builds heat map options from the counts in five steps. It limits the cells, groups raw keys by
   * display text into axis categories, then fills and sorts both axes. Next it sums counts into
   * one row per y category, and finally names the axes after the field labels. The locale is read
   * from the calling thread.
   */
  private Map<String, Object> prepareForAxis( Map<String, Integer> result, Map<String, Object> settings, String fieldKey1, String fieldKey2 )
  {
    Field<?> field1 = TicketsByField.getConfiguredField( fieldKey1 );
    Field<?> field2 = TicketsByField.getConfiguredField( fieldKey2 );
    boolean isDateField1 = TicketsByField.isDateField( fieldKey1 );
    boolean isDateField2 = TicketsByField.isDateField( fieldKey2 );

    String interval1 = (String)settings.get( OPTION_DATE_INTERVAL_1 );
    String interval2 = (String)settings.get( OPTION_DATE_INTERVAL_2 );
    if( interval1 == null )
      interval1 = "day";
    if( interval2 == null )
      interval2 = "day";

    Locale locale = ClientLocale.getThreadLocale();

    List<LocalizedMultiKey> fieldOneNames = new ArrayList<>();
    List<LocalizedMultiKey> fieldTwoNames = new ArrayList<>();

    // limit1 keeps the cells whose count is at least the limit-th largest count, and ties are
    // kept. Example: counts 1,2,5,5,7 with limit 2 give the threshold values[5-2]=5, so the three
    // cells 5, 5 and 7 remain. The check limit < size keeps the index at 1 or above. Entries are
    // removed from result itself, which the later cell lookups read.
    Integer optionLimit1 = (Integer)settings.get( "limit1" );
    if( optionLimit1 != null && optionLimit1 > 0 && optionLimit1 < result.size() )
      {
      List<Integer> values = new ArrayList<>( result.values() );
      Collections.sort( values );
      Integer lastValue = values.get( values.size() - optionLimit1 );
      Iterator<Map.Entry<String, Integer>> iterator = result.entrySet().iterator();
      while( iterator.hasNext() )
        {
        Map.Entry<String, Integer> entry = iterator.next();
        if( entry.getValue() < lastValue )
          iterator.remove();
      }
    }

    // Final variables for lambda
    String finalInterval1 = interval1;
    String finalInterval2 = interval2;

    // Maps a field and a raw key string to axis text. With no field it returns the raw text. A
    // date field gets a formatted interval, and any other field gets its type's display value of
    // the parsed key. Missing values get localized placeholders.
    BiFunction<Object, String, String> displaynameprovider = ( field, fieldValue ) -> {
      if( field == null )
      {
        return ( fieldValue != null ? fieldValue.toString() : "<" + MSG.getMsg( "helpdesk.noValue" ) + ">" );
      }
      else
      {
        if( field instanceof Field && ((Field<?>)field).getFieldType() instanceof FieldTypeDate )
          {
          if( fieldValue == null || fieldValue.isEmpty() )
            return "<" + MSG.getMsg( "helpdesk.noValue" ) + ">";
          else
            {
            // Format ISO 8601 value with localized date/time and interval suffix
            // Use the correct interval based on which field we're processing
            String interval = field.equals( field1 ) ? finalInterval1 : finalInterval2;
            return TicketsByField.formatIntervalKeyForDisplay( fieldValue, interval, locale );
            }
          }
        else
          {
          // the value is a non-Null value, therefore we convert it to the valueOf() version - not very pretty but works for UsersUserField
          Field<Object> tfield = (Field<Object>)field;
          String displayValue = tfield.getFieldType().getDisplayValue( tfield.getFieldType().valueOf( fieldValue ) );
          if( displayValue == null )
            return "<" + MSG.getMsg( "txt.notassigned" ) + ">";
          else
            return displayValue;
        }
      }
    };

    // Splits each key back into its two raw values. Java's split drops trailing empty strings, so
    // "a__" yields one element and the second value becomes "". The "null" marker becomes a real
    // null.
    for( String fieldKeyPair : result.keySet() )
    {
      String[] split = fieldKeyPair.split( "__" );
      String fieldValue1 = (split.length == 0 ? "" : (split[0].equals( "null" ) ? null : split[0]));
      String fieldValue2 = (split.length < 2 ? "" : (split[1].equals( "null" ) ? null : split[1]));

      String field1Display = displaynameprovider.apply( field1, fieldValue1 );
      // Raw keys with the same display text share one category that collects all their keys, so
      // each cell later sums every combination. The lookup is linear in the number of categories.
      Optional<LocalizedMultiKey> existingRecord = fieldOneNames.stream().filter( mk -> Objects.equals( mk.displayValue, field1Display ) ).findFirst();
      if( existingRecord.isEmpty() )
      {
        Set<String> keyList = new HashSet<>();
        keyList.add( fieldValue1 );
        fieldOneNames.add( new LocalizedMultiKey( field1Display, keyList ) );
      }
      else
      {
        existingRecord.get().keys.add( fieldValue1 );
      }

      String field2Display = displaynameprovider.apply( field2, fieldValue2 );
      existingRecord = fieldTwoNames.stream().filter( mk -> Objects.equals( mk.displayValue, field2Display ) ).findFirst();
      if( existingRecord.isEmpty() )
      {
        Set<String> keyList = new HashSet<>();
        keyList.add( fieldValue2 );
        fieldTwoNames.add( new LocalizedMultiKey( field2Display, keyList ) );
      }
      else
      {
        existingRecord.get().keys.add( fieldValue2 );
      }
    }

    // prepare sorting fieldOneNames
    if( isDateField1 )
    {
      // Date axes get their missing intervals filled and are sorted by raw key rather than display
      // text. The x axis is sorted ascending and the y axis descending.
      fillAndSortDateField( true, settings, field1, fieldOneNames, displaynameprovider, OPTION_DATE_INTERVAL_1, OPTION_DATE_COUNT_1 );
    }
    else
    {
      // Non-date categories sort with the client locale's collator on their display text.
      Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
      Collections.sort( fieldOneNames, ( a, b ) -> collator.compare( a.displayValue, b.displayValue ) );
    }

    // prepare sorting fieldTwoNames
    if( isDateField2 )
    {
      fillAndSortDateField( false, settings, field2, fieldTwoNames, displaynameprovider, OPTION_DATE_INTERVAL_2, OPTION_DATE_COUNT_2 );
    }
    else
      {
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
      // The lambda parameters are swapped, so the y categories end up in reverse collator order.
      Collections.sort( fieldTwoNames, ( b, a ) -> collator.compare( a.displayValue, b.displayValue ) );
      }

    // determine axis names such that translated fieldnames are used
    String axisName1 = (field1 != null ? field1.getLabel() : (fieldKey1 != null ? fieldKey1 : "field1"));
    String axisName2 = (field2 != null ? field2.getLabel() : (fieldKey2 != null ? fieldKey2 : "field2"));

    // build MultiValue for buildHeatMapData
    List<Object> categories = fieldOneNames.stream().map( LocalizedMultiKey::displayValue ).collect( Collectors.toList() );
    // The x-axis display values become the columns. Each y-axis category adds one row with one
    // cell per column, in the same order.
    MultiValue values = new MultiValue( categories );
    for( LocalizedMultiKey yValue : fieldTwoNames )
    {
      List<Object> rowValues = new ArrayList<>( fieldOneNames.size() );
      for( LocalizedMultiKey xValue : fieldOneNames )
      {
        // look up value in result map, do it for all combinations (just for lack of better method)
        int dataCount = 0;
        // A cell sums the counts of every pair of raw keys merged into its two categories. For
        // example, keys {a,b} and {x} add a__x and b__x.
        for( String xKey : xValue.keys )
        {
          for( String yKey : yValue.keys )
          {
            Integer singleValue = result.get( xKey + "__" + yKey );
            if( singleValue != null )
              dataCount += singleValue;
          }
        }
        if( dataCount == 0 )
        {
          // Not assigned values for date fields
          // Use 0 for date fields, "-" (no data) for non-date fields
          rowValues.add( !isDateField1 && !isDateField2 ? "-" : 0 );
        }
        else
        {
          rowValues.add( Integer.valueOf( dataCount ) );
        }
      }

      values.addRow( yValue.displayValue(), null, rowValues );
    }

    // The inherited buildHeatMapData turns the matrix and the settings into chart options.
    Map<String, Object> options = buildHeatMapData( values, settings );

    // set the names of the axis
    if( options.get( "xAxis" ) instanceof Map<?, ?> )
    {
      Map<String, Object> xAxis = (Map<String, Object>)options.get( "xAxis" );
      Map<String, Object> mutableXAxis = new HashMap<>( xAxis );
      mutableXAxis.put
      ( "name", axisName1 );
      options.put( "xAxis", mutableXAxis );
    }

    if( options.get( "yAxis" ) instanceof Map<?, ?> )
    {
      Map<String, Object> yAxis = (Map<String, Object>)options.get( "yAxis" );
      Map<String, Object> mutableYAxis = new HashMap<>( yAxis );
      mutableYAxis.put
        ( "name", axisName2 );
      options.put( "yAxis", mutableYAxis );
    }

    return options;
  }

  /**
   * Adds a category for each interval key that fillMissingDateIntervals reports through put, then
   * sorts the categories by their first raw key. The anonymous HashMap works as an adapter:
   * containsKey checks the keys already in the list, and put appends a new category with its
   * display text. The helper therefore writes straight into the list.
   */
  private void fillAndSortDateField( 
      boolean ascending, 
      Map<String, Object> settings, 
      Field<?> field1, 
      List<LocalizedMultiKey> fieldOneNames, 
      BiFunction<Object, String, String> displaynameprovider, 
      String OPTION_DATE_INTERVAL, 
      String OPTION_DATE_COUNT )
  {
    String interval = (String) settings.getOrDefault( OPTION_DATE_INTERVAL, "day" );
    Object countObj = settings.getOrDefault( OPTION_DATE_COUNT, 10 );
    // The count must be a Number. An absent setting uses 10, and an absent interval uses "day".
    int count = ((Number) countObj).intValue();
    
    TicketsByField.fillMissingDateIntervals( new HashMap<String, Integer>() {
      @Override
      public boolean containsKey(Object key) {
        return fieldOneNames.stream().anyMatch( lmk->lmk.keys.contains( key ) );
      }
      @Override
      public Integer put(String key, Integer value) {
        fieldOneNames.add( new LocalizedMultiKey( displaynameprovider.apply( field1, key ), Set.of( key ) ) );
        return 0;
      }
    }, interval, count );

    // Create comparator that handles null keys - null should always be first ("<no data>" at top)
    Comparator<? super LocalizedMultiKey> c = (left, right) -> {
      // Only the first key of each category is compared, and a null key sorts before any other.
      if( left.keys.iterator().next() == null )
        return -1;
      if( right.keys.iterator().next() == null )
        return 1;
      return left.keys.iterator().next().compareTo( right.keys.iterator().next() );
    };

    Comparator<? super LocalizedMultiKey> comp = c;
    // For descending order the whole comparator is reversed, which also moves the null-key
    // category to the end of the list.
    if( !ascending )
      comp = ( a, b ) -> c.compare( b, a );

    Collections.sort( fieldOneNames, comp );
  }

  @Override
  public URL getIcon()
  {
    // Loaded relative to this class's package. Class.getResource returns null when the file is
    // absent.
    return getClass().getResource( "tickets_heatmap.svg" );
  }

  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    // Registration goes straight to the delegate, keyed by the client id and widget definition.
    delegate.register( clientID, definition );
  }

  @Override
  public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    delegate.unregister( clientID, definition );
  }
  
  @Override
  public @Nonnull UIBuilder getUIBuilder()
  {
    // The settings form is built with the ticket filter UI builder.
    return new TicketFilterUIBuilder();
  }

  /**
   * Declares the settings form. It has both field selects, an interval and a count input per field
   * shown only for date fields, options for resource and category fields, a validator, the ticket
   * filter and limit1. The option keys here must match the keys read by the delegate and by
   * prepareForAxis.
   */
  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) );

    List<SelectOption> availableFields = TicketsByField.getSelectableTicketFields();
    List<String> dateFieldKeys = TicketsByField.getDateFieldKeys();

    // Field 1 selection
    UIProperty field1Prop = group.select().options( OPTION_FIELD1, MSG.getMsg( "helpdesk.heatmap.field1" ), "", availableFields );

    // Date interval for field 1 (only visible if date field selected)
    UIProperty interval1Prop = group.select().options( OPTION_DATE_INTERVAL_1, MSG.getMsg( "helpdesk.heatmap.timeUnit" ), "", TicketsByField.getIntervalOptions() );
    // The first date key creates the visibility condition, and each further key is OR-ed onto it.
    // With no date field keys, the select gets no condition.
    UIConditionBuilder interval1Condition = null;
    for( String key : dateFieldKeys )
    {
      if( interval1Condition == null )
        interval1Condition = interval1Prop.visibleWhen( field1Prop, UIConditionOperator.EQ, key );
      else
        interval1Condition.or( field1Prop, UIConditionOperator.EQ, key );
    }
    // These defaults match the fallbacks used when settings are read: "day" and 10.
    ui.defaultValue( OPTION_DATE_INTERVAL_1, "day" );

    // Date count for field 1 (number of intervals to show)
    UIProperty count1Prop = group.input().fixedNumber( OPTION_DATE_COUNT_1, MSG.getMsg( "helpdesk.heatmap.dateCount" ) );
    UIConditionBuilder count1Condition = null;
    for( String key : dateFieldKeys )
    {
      if( count1Condition == null )
        count1Condition = count1Prop.visibleWhen( field1Prop, UIConditionOperator.EQ, key );
      else
        count1Condition.or( field1Prop, UIConditionOperator.EQ, key );
    }
    ui.defaultValue( OPTION_DATE_COUNT_1, 10 );
    // The count must be a positive integer, because it is passed both to the range start
    // calculation and to the interval filling.
    WidgetValidators.addValidatorIntegerMustBePositive( ui, OPTION_DATE_COUNT_1, MSG.getMsg( "helpdesk.heatmap.dateCount" ), false );

    // swap x-axis heading and values:
    UIProperty xaxisRotated = group.checkbox().create( "xaxis_rotated", MSG.getMsg( "xaxis_rotated" ) );
    ui.defaultValue( xaxisRotated, Boolean.FALSE );

    // Field 2 selection
    UIProperty field2Prop = group.select().options( OPTION_FIELD2, MSG.getMsg( "helpdesk.heatmap.field2" ), "", availableFields );

    // Date interval for field 2 (only visible if date field selected)
    UIProperty interval2Prop = group.select().options( OPTION_DATE_INTERVAL_2, MSG.getMsg( "helpdesk.heatmap.timeUnit" ), "", TicketsByField.getIntervalOptions() );
    UIConditionBuilder interval2Condition = null;
    for( String key : dateFieldKeys )
    {
      if( interval2Condition == null )
        interval2Condition = interval2Prop.visibleWhen( field2Prop, UIConditionOperator.EQ, key );
      else
        interval2Condition.or( field2Prop, UIConditionOperator.EQ, key );
    }
    ui.defaultValue( OPTION_DATE_INTERVAL_2, "day" );

    // Date count for field 2 (number of intervals to show)
    UIProperty count2Prop = group.input().fixedNumber( OPTION_DATE_COUNT_2, MSG.getMsg( "helpdesk.heatmap.dateCount" ) );
    UIConditionBuilder count2Condition = null;
    for( String key : dateFieldKeys )
    {
      if( count2Condition == null )
        count2Condition = count2Prop.visibleWhen( field2Prop, UIConditionOperator.EQ, key );
      else
        count2Condition.or( field2Prop, UIConditionOperator.EQ, key );
    }
    ui.defaultValue( OPTION_DATE_COUNT_2, 10 );
    WidgetValidators.addValidatorIntegerMustBePositive( ui, OPTION_DATE_COUNT_2, MSG.getMsg( "helpdesk.heatmap.dateCount" ), false );

    // resolve subresource in resource instad of childticket
    UIProperty subResInParent = group.checkbox().create( "option.subresourceInParent", MSG.getMsg( "helpdesk.option.subresourceInParent" ) );
    // Shown only when either axis uses the resource field.
    subResInParent.visibleWhen( field1Prop, UIConditionOperator.EQ, Tickets.FIELD_RESOURCE_GUID.getKey() ).or( field2Prop, UIConditionOperator.EQ, Tickets.FIELD_RESOURCE_GUID.getKey() );
    
    // Category level option - visible when category field is selected
    UIProperty categoryLevel = group.input().fixedNumber(
        "option.categoryParentLevel", 
        MSG.getMsg( "helpdesk.option.categoryParentLevel" ),
        MSG.getMsg( "helpdesk.option.categoryParentLevel.tooltip" ),
        MSG.getMsg( "helpdesk.option.categoryParentLevel.placeholder" ));
    // Shown only when either axis uses the category field, whose level setting is validated as a
    // positive integer.
    categoryLevel.visibleWhen( field1Prop, UIConditionOperator.EQ, Tickets.FIELD_CATEGORY_ID.getKey() ).or( field2Prop, UIConditionOperator.EQ, Tickets.FIELD_CATEGORY_ID.getKey() );
    WidgetValidators.addValidatorIntegerMustBePositive( ui, "option.categoryParentLevel", MSG.getMsg( "helpdesk.option.categoryParentLevel" ), false );

    // Saving fails with a localized message when either field is missing or when both name the
    // same field.
    ui.validator( settings -> {
      Object field = settings.get( OPTION_FIELD1 );
      if( field == null )
        throw new ClientMessageException( MSG.getMsg( "helpdesk.heatmap.error.fieldmissing" ) );

      Object field2 = settings.get( OPTION_FIELD2 );
      if( field2 == null )
        throw new ClientMessageException( MSG.getMsg( "helpdesk.heatmap.error.fieldmissing" ) );

      if( field.equals( field2 ) )
        throw new ClientMessageException( MSG.getMsg( "helpdesk.heatmap.error.fieldmissing" ) );
    } );
  
    HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );
  
    // set default for status
    ui.defaultValue( "ticketFilter", "Status:<\"" + StatusManager.getInstance().get( 300 ).getDisplayValue() + "\"" ); // per default only activate
    
    // limit1 is the cell limit read in prepareForAxis. That method ignores values that are not
    // below the number of cells.
    group.input().fixedNumber( "limit1", WidgetsUtils.MSG.getMsg( "option.limit" ), null, WidgetsUtils.MSG.getMsg( "option.limit.placeholder" ) );
    WidgetValidators.addValidatorIntegerMustBePositive( ui, "limit1", WidgetsUtils.MSG.getMsg( "option.limit" ), false );
  }
  
  /**
   * Tuple of a display value and the data keys in a multi keyed data set.
   */
  private static record LocalizedMultiKey(@Nonnull String displayValue, @Nonnull Set<String> keys) {}

  
}
