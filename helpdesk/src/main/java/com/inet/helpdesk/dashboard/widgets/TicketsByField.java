package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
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
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Widget for grouping the tickets by field value.
 */
public class TicketsByField extends AbstractMultiValueDashboardWidget implements AbstractTicketWidget
{

    public static final String OPTION_FIELD1 = "field1";
    public static final String OPTION_DATE_INTERVAL = "dateInterval";
    public static final String OPTION_DATE_COUNT = "dateCount";

    public static final String INTERVAL_HOUR = "hour";
    public static final String INTERVAL_DAY = "day";
    public static final String INTERVAL_WEEK = "week";
    public static final String INTERVAL_MONTH = "month";

    /**
     * Resolve a field by key as TicketAttribute or TicketField.
     *
     * @param key field key
     * @return the Field instance or null
     */
    @SuppressWarnings("rawtypes")
    public static Field<?> getConfiguredField( String key )
    {
        TicketAttribute ticketAttribute = Tickets.getAttributeByKey( key );
        // An attribute takes precedence over a ticket field with the same key. The result is null
        // when neither exists.
        return ticketAttribute != null ? ticketAttribute : Tickets.getFieldByKey( key );
    }

    /**
     * Returns a list of selectable ticket fields of select or date type.
     *
     * @return list of {@link SelectOption} instances
     */
    public static List<SelectOption> getSelectableTicketFields()
    {
        List<SelectOption> availableFields = Tickets.getAllTicketFields()
                                                    .stream()
                                                    .filter( f ->
                                                    {
                                                        TicketFieldDefinition d = Tickets.getFieldDefinitionByKey( f.getKey() );
                                                        // Only select and date fields with an available
                                                        // definition can be used for grouping.
                                                        return (f.getFieldType() instanceof FieldTypeSelect
                                                                || f.getFieldType() instanceof FieldTypeDate) && d != null && d.isAvailable();
                                                    } )
                                                    .map( f -> new SelectOption( f.getKey(), f.getLabel() ) )
                                                    .collect( Collectors.toCollection( ArrayList::new ) );
        // Add "CloseDate", "InquiryDate" and "Status" as first options
        availableFields.add( 0, new SelectOption( Tickets.ATTRIBUTE_STATUS_ID.getKey(), Tickets.ATTRIBUTE_STATUS_ID.getLabel() ) );
        // Each insert at index 0 pushes the previous one down. The final order starts with close
        // date, inquiry date and status, followed by the filtered select and date fields.
        availableFields.add( 0,
                             new SelectOption( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(),
                                               Tickets.ATTRIBUTE_INQUIRY_DATE.getLabel() ) );
        availableFields.add( 0,
                             new SelectOption( Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), Tickets.ATTRIBUTE_CLOSE_DATE.getLabel() ) );
        return availableFields;
    }

    /**
     * @return field keys of available date fields
     */
    public static List<String> getDateFieldKeys()
    {
        List<String> dateFieldKeys = new ArrayList<>();
        Tickets.getAllTicketFields().stream().filter( f ->
        {
            TicketFieldDefinition d = Tickets.getFieldDefinitionByKey( f.getKey() );
            return (f.getFieldType() instanceof FieldTypeDate) && d != null && d.isAvailable();
        } ).forEach( f -> dateFieldKeys.add( f.getKey() ) );
        // Add "CloseDate" and "InquiryDate"
        dateFieldKeys.add( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey() );
        // The two date attributes are added after the fields. Callers use this list only to build
        // OR conditions, so the order has no effect.
        dateFieldKeys.add( Tickets.ATTRIBUTE_CLOSE_DATE.getKey() );
        return dateFieldKeys;
    }

    /**
     * Check if a field key refers to a date field.
     *
     * @param fieldKey the field key to check
     * @return true if the field is a date field
     */
    public static boolean isDateField( String fieldKey )
    {
        if( fieldKey == null )
        {
            return false;
        }
        Field<?> field = getConfiguredField( fieldKey );
        // An unknown key is not treated as a date, so callers fall back to grouping by value.
        return field != null && field.getFieldType() instanceof FieldTypeDate;
    }

    /**
     * Returns the available interval options for date fields.
     *
     * @return list of {@link SelectOption} for interval selection
     */
    public static List<SelectOption> getIntervalOptions()
    {
        List<SelectOption> options = new ArrayList<>();
        options.add( new SelectOption( INTERVAL_HOUR, MSG.getMsg( "helpdesk.heatmap.hourly" ) ) );
        options.add( new SelectOption( INTERVAL_DAY, MSG.getMsg( "helpdesk.heatmap.daily" ) ) );
        options.add( new SelectOption( INTERVAL_WEEK, MSG.getMsg( "helpdesk.heatmap.weekly" ) ) );
        options.add( new SelectOption( INTERVAL_MONTH, MSG.getMsg( "helpdesk.heatmap.monthly" ) ) );
        return options;
    }

    /**
     * Calculate the start date (in millis) for the search based on interval and count.
     * The range is inclusive: the current time period counts as the first period.
     * So count=1 means only the current hour/day/week/month.
     * count=10 means the current period plus 9 more periods back.
     *
     * @param interval the time interval (hour, day, week, month)
     * @param count the number of intervals
     * @return the start date in millis
     */
    public static long calcDateRangeStart( String interval, int count )
    {
        Calendar cal = Calendar.getInstance();
        // Zero or negative counts fall back to 10 periods.
        if( count < 1 )
            count = 10;

        // Subtract one period because the current period counts as the first,
        // so count=10 means current period + 9 periods back
        switch( interval )
        {
            case INTERVAL_HOUR:
                // This keeps the current time of day and minute. For daily with count 10, the
                // result is now minus 9 days at the same clock time.
                cal.add( Calendar.HOUR_OF_DAY, -( count - 1 ) );
                break;
            case INTERVAL_DAY:
                cal.add( Calendar.DAY_OF_YEAR, -( count - 1 ) );
                break;
            case INTERVAL_WEEK:
                cal.add( Calendar.WEEK_OF_YEAR, -( count - 1 ) );
                break;
            case INTERVAL_MONTH:
                cal.add( Calendar.MONTH, -( count - 1 ) );
                break;
            default:
                // An unrecognized interval ignores count and always goes back 10 days.
                cal.add( Calendar.DAY_OF_YEAR, -10 );
                break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Calculate the search start date like calcDateRangeStart, moved back to the start of its period.
     *
     * @param interval the time interval (hour, day, week, month)
     * @param count the number of intervals
     * @return the start of the oldest period in millis
     */
    public static long calcNormalizedDateRangeStart( String interval, int count )
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( calcDateRangeStart( interval, count ) );
        switch( interval )
        {
            case INTERVAL_HOUR:
                break;
            case INTERVAL_DAY:
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                break;
            case INTERVAL_WEEK:
                int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
                cal.add( Calendar.DAY_OF_YEAR, dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                break;
            case INTERVAL_MONTH:
                cal.set( Calendar.DAY_OF_MONTH, 1 );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                break;
            default:
                return cal.getTimeInMillis();
        }
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }

    /**
     * Compute an interval key for a given timestamp based on the selected interval type.
     * The key is a sortable string representation of the time period.
     *
     * @param timestamp the timestamp in millis
     * @param interval the interval type (hour, day, week, month)
     * @return the interval key string (sortable)
     */
    public static String computeIntervalKey( long timestamp, String interval )
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( timestamp );

        switch( interval )
        {
            case INTERVAL_HOUR:
                int year = cal.get( Calendar.YEAR );
                int month = cal.get( Calendar.MONTH ) + 1;
                int day = cal.get( Calendar.DAY_OF_MONTH );
                int hour = cal.get( Calendar.HOUR_OF_DAY );
                // All parts are zero padded so that plain string order equals chronological order.
                // For example "2024-03-09-07" sorts before "2024-03-10-00"; prepareDataForClient
                // relies on this when it sorts the keys.
                return String.format( "%04d-%02d-%02d-%02d", year, month, day, hour );
                
            case INTERVAL_DAY:
                year = cal.get( Calendar.YEAR );
                month = cal.get( Calendar.MONTH ) + 1;
                day = cal.get( Calendar.DAY_OF_MONTH );
                return String.format( "%04d-%02d-%02d", year, month, day );
                
            case INTERVAL_WEEK:
                int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
                // DAY_OF_WEEK runs Sunday=1 to Saturday=7; mapping Sunday to 8 makes it the last
                // day of the week, so toNext is 6 for Monday, 1 for Saturday and 0 for Sunday. All
                // seven days of a Monday-to-Sunday week therefore share one key.
                dayOfWeek = dayOfWeek == Calendar.SUNDAY ? Calendar.SATURDAY + 1 : dayOfWeek;
                int toNext = Calendar.SATURDAY - dayOfWeek + 1;
                // Move to the following sunday (or stay on sunday), the week and year are taken from that day
                cal.add( Calendar.DATE, toNext );
                int week = cal.get( Calendar.WEEK_OF_YEAR );
                // The year is the week year of that Sunday, so it always belongs to the week
                // number. The week number follows the default Calendar's week rules.
                int weekYear = cal.isWeekDateSupported() ? cal.getWeekYear() : cal.get( Calendar.YEAR );
                // The week number is padded to two digits so that "W05" sorts before "W12".
                return String.format( "%04d-W%02d", weekYear, week );
                
            case INTERVAL_MONTH:
                month = cal.get( Calendar.MONTH ) + 1;
                year = cal.get( Calendar.YEAR );
                return String.format( "%04d-%02d", year, month );
                
            default:
                return String.valueOf( timestamp );
        }
    }

    /**
     * Fill the gap between now and the interval range start (now minus count - 1 intervals) with zero-count entries.
     * Uses the inclusive period model: the current (ongoing) period counts as the first period.
     *
     * @param dataCounts the map of interval keys to counts (will be modified)
     * @param interval the time interval (hour, day, week, month)
     * @param count the number of intervals
     */
    public static void fillMissingDateIntervals( Map<String, Integer> dataCounts, String interval, int count )
    {
        if( dataCounts == null || interval == null )
        {
            return;
        }

        // The range is inclusive: now → (now - (count - 1) periods)
        long startDate = calcDateRangeStart( interval, count );
        long endDate = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( startDate );

        // Normalize to start of interval
        switch( interval )
        {
            case INTERVAL_HOUR:
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                break;
            case INTERVAL_DAY:
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                break;
            case INTERVAL_WEEK:
                int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
                // Sunday is 6 days after Monday. Every other day is its Calendar constant minus
                // MONDAY, so Tuesday gives 1.
                int daysFromMonday = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
                // Move back to the first day of the week (monday)
                cal.add( Calendar.DAY_OF_YEAR, -daysFromMonday );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                break;
            case INTERVAL_MONTH:
                cal.set( Calendar.DAY_OF_MONTH, 1 );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                break;
        }

        // Each step produces one key with computeIntervalKey, so the number of keys equals the
        // number of periods from the normalized start to now. For hourly with count 3 at 14:25,
        // the start is 12:25, normalized to 12:00, which gives the keys for 12, 13 and 14.
        while( cal.getTimeInMillis() <= endDate )
        {
            String intervalKey = computeIntervalKey( cal.getTimeInMillis(), interval );
            // Existing counts from the search are kept, and only absent periods get a zero entry.
            // Keys outside the range are left untouched.
            if( !dataCounts.containsKey( intervalKey ) )
            {
                dataCounts.put( intervalKey, Integer.valueOf( 0 ) );
            }

            // Advance to next interval
            switch( interval )
            {
                case INTERVAL_HOUR:
                    cal.add( Calendar.HOUR_OF_DAY, 1 );
                    break;
                case INTERVAL_DAY:
                    cal.add( Calendar.DAY_OF_YEAR, 1 );
                    break;
                case INTERVAL_WEEK:
                    cal.add( Calendar.WEEK_OF_YEAR, 1 );
                    break;
                case INTERVAL_MONTH:
                    cal.add( Calendar.MONTH, 1 );
                    break;
            }
        }
    }

    /**
     * Format an interval key for human-readable display.
     *
     * @param intervalKey the sortable interval key string
     * @param interval the time interval (hour, day, week, month)
     * @param locale the locale for formatting
     * @return the formatted display string
     */
    public static String formatIntervalKeyForDisplay( String intervalKey, String interval, Locale locale )
    {
        if( intervalKey == null )
        {
            // A null key is shown with the localized not-assigned label.
            return "<" + MSG.getMsg( "txt.notassigned" ) + ">";
        }

        try
        {
            switch( interval )
            {
                case INTERVAL_HOUR:
                    // Key format: "yyyy-MM-dd-HH", shown as short date and time
                    String[] parts = intervalKey.split( "-" );
                    if( parts.length == 4 )
                    {
                        Calendar cal = Calendar.getInstance();
                        // Seconds and milliseconds keep the current time's values, but the short
                        // format does not show them.
                        cal.set( Integer.parseInt( parts[0] ), Integer.parseInt( parts[1] ) - 1, 
                                Integer.parseInt( parts[2] ), Integer.parseInt( parts[3] ), 0 );
                        DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, 
                                DateFormat.SHORT, locale );
                        return df.format( cal.getTime() );
                    }
                    break;
                    
                case INTERVAL_DAY:
                    // Key format: "yyyy-MM-dd", shown as short date
                    parts = intervalKey.split( "-" );
                    if( parts.length == 3 )
                    {
                        Calendar cal = Calendar.getInstance();
                        cal.set( Integer.parseInt( parts[0] ), Integer.parseInt( parts[1] ) - 1, 
                                Integer.parseInt( parts[2] ) );
                        DateFormat df = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                        return df.format( cal.getTime() );
                    }
                    break;
                    
                case INTERVAL_WEEK:
                    // Key format: "yyyy-Www", shown as calendar week label, week number and two digit year
                    parts = intervalKey.split( "-W" );
                    if( parts.length == 2 )
                    {
                        String cwLabel = MSG.getMsg( "helpdesk.heatmap.calendarWeek" );
                        Calendar cal = Calendar.getInstance();
                        // Any day of the year is enough to get the last two digits of the year
                        cal.set( Integer.parseInt( parts[0] ), 1, 1 );
                        SimpleDateFormat sdf = new SimpleDateFormat( "yy", locale );
                        return cwLabel + parts[1] + " " + sdf.format( cal.getTime() );
                    }
                    break;
                    
                case INTERVAL_MONTH:
                    // Key format: "yyyy-MM", shown as "MMM yy"
                    parts = intervalKey.split( "-" );
                    if( parts.length == 2 )
                    {
                        Calendar cal = Calendar.getInstance();
                        cal.set( Integer.parseInt( parts[0] ), Integer.parseInt( parts[1] ) - 1, 1 );
                        SimpleDateFormat sdf = new SimpleDateFormat( "MMM yy", locale );
                        return sdf.format( cal.getTime() );
                    }
                    break;
            }
        }
        catch( NumberFormatException e )
        {
            // ignore, return raw key
        }
        
        // Keys that do not split into the expected number of parts, or have non-numeric parts, are
        // returned unchanged.
        return intervalKey;
    }

    private WidgetTicketSearchDelegate<Map<String, Integer>> delegate = new WidgetTicketSearchDelegate<Map<String, Integer>>()
    {

        @Override
        protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID,
                                                              boolean forListenerElseForQuery,
                                                              @Nonnull Map<String, Object> settings )
        {
            AndSearchExpression exp = new AndSearchExpression();
            SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader()
                                                                                       .getGlobalSearchExpressionForAllVisibleTickets( accountID,
                                                                                                                                       ClientLocale.getThreadLocale() );
            if( globalSearchExpressionForAllVisibleTickets != null )
            {
                exp.add( globalSearchExpressionForAllVisibleTickets );
            }
            HDWidgetUtils.addTicketFilterToExpression( exp, settings );

            // Exclude slaves in parent/bundle cases
            if( HDUsersAndGroups.isSupporter() )
            {
                exp.add( new SearchCondition( "bundleslave",
                                              SearchCondition.SearchTermOperator.Equals,
                                              Boolean.FALSE ) );
            }

            String fieldKey = (String)settings.get( OPTION_FIELD1 );

            // If date field, add date range condition
            if( TicketsByField.isDateField( fieldKey ) )
            {
                // Dates are always limited, a missing count defaults to 10
                String interval = (String)settings.get( OPTION_DATE_INTERVAL );
                Object countObj = settings.get( OPTION_DATE_COUNT );
                // The stored count must be a Number; any other type fails the cast here. A missing
                // count means 10, the same default as in prepareDataForClient.
                int count = countObj != null ? ((Number)countObj).intValue() : 10;
                // A missing interval means daily, the same default as in searchResultToValue,
                // prepareDataForClient and the settings UI.
                if( interval == null )
                {
                    interval = INTERVAL_DAY;
                }
                long startDate = calcNormalizedDateRangeStart( interval, count );
                // The lower bound is the start of the chart's oldest period, so all tickets of
                // that period are matched.
                exp.add( new SearchCondition( fieldKey, SearchCondition.SearchTermOperator.GE, Long.valueOf( startDate ) ) );
            }

            SearchCommand cmd = new SearchCommand( exp );
            if( forListenerElseForQuery )
            {
                // The boosting expression on the grouped field is added only to the listener
                // command, not to the query command.
                cmd.addBoostingExpression( new SearchCondition( fieldKey,
                                                                SearchCondition.SearchTermOperator.StartsWith,
                                                                "" ) );
            }
            return cmd;
        }

        @Override
        protected Map<String, Integer> searchResultToValue(Set<Integer> tickets, Map<String, Object> settings) {
            String fieldKey = (String)settings.get( OPTION_FIELD1 );
            Map<String, Integer> resultCounts = new HashMap<>();
            Field<?> field = getConfiguredField( fieldKey );
            if( field == null)
                return resultCounts;
            
            // If date field, group by date intervals
            if( isDateField( fieldKey ) )
            {
                String interval = (String)settings.get( OPTION_DATE_INTERVAL );
                if( interval == null )
                {
                    interval = INTERVAL_DAY;
                }
                final String finalInterval = interval;
                // Each entry's key is one distinct stored value of the field, and its value is the
                // set of tickets with that value. The filter restricts the sets to tickets from
                // the search result.
                Iterator<Map.Entry<Object, Set<Integer>>> entryIterator = TicketManager.getReader().getSearchEngine().createEntryIterator(field.getSearchTag(), null, id -> tickets.contains(id));
                entryIterator.forEachRemaining(entry -> {
                    Long dateValue = (Long)entry.getKey();
                    if( dateValue == null )
                    {
                        // Skip entries without a date value
                        return;
                    }
                    String intervalKey = computeIntervalKey( dateValue.longValue(), finalInterval );
                    int ticketCount = entry.getValue().size();
                    
                    // Several distinct timestamps fall into the same period, so their ticket
                    // counts are summed under one interval key.
                    Integer existingCount = resultCounts.get( intervalKey );
                    if( existingCount == null )
                    {
                        resultCounts.put( intervalKey, ticketCount );
                    }
                    else
                    {
                        resultCounts.put( intervalKey, existingCount.intValue() + ticketCount );
                    }
                });
            }
            else
            {
                // Non-date field: group by field value
                Iterator<Map.Entry<Object, Set<Integer>>> entryIterator = TicketManager.getReader().getSearchEngine().createEntryIterator(field.getSearchTag(), null, (id) -> tickets.contains(id));
                entryIterator.forEachRemaining(entry -> {
                    // Every distinct value becomes its own key. Merging by display value happens
                    // later in prepareDataForClient.
                    resultCounts.put(StringFunctions.stringValueOf(entry.getKey()) , entry.getValue().size());
                });
            }
            
            return resultCounts;
        }

        @Override
        protected void onDataChanged( @Nonnull Map<String, Integer> statusCounts,
                                      @Nonnull ClientWidgetKey clientKey,
                                      @Nonnull Map<String, Object> settings )
        {
            prepareDataForClient( statusCounts, clientKey, settings );
        }

        @Override
        protected Set<String> dataRelevantKeys()
        {
            Set<String> dataRelevantKeys = super.dataRelevantKeys();
            // The three widget options are added to the inherited keys so that changing the field,
            // interval or count is handled like the other data-relevant settings.
            dataRelevantKeys.add( OPTION_FIELD1 );
            dataRelevantKeys.add( OPTION_DATE_INTERVAL );
            dataRelevantKeys.add( OPTION_DATE_COUNT );
            return dataRelevantKeys;
        }

    };

    /**
     * Creates the widget.
     */
    public TicketsByField()
    {
        super( "helpdesk.ticketsgrouped", null, null );
    }

    @Override
    public URL getIcon()
    {
        // The icon is resolved relative to this class's package.
        return getClass().getResource( "tickets_grouping_multi.svg" );
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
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
        return new TicketFilterUIBuilder( MSG, getExtensionName() + "." );
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) );

        // Create dropdowns for options
        List<SelectOption> availableFields = getSelectableTicketFields();
        List<String> dateFieldKeys = getDateFieldKeys();

        UIProperty field1Prop = group.select().options( OPTION_FIELD1,
                                                        MSG.getMsg( "helpdesk.ticketgrouped.field1" ),
                                                        "",
                                                        availableFields );
        // A field must be chosen; the rest of the widget reads OPTION_FIELD1 without any other
        // default.
        ui.validator( settings -> {
            Object field = settings.get( OPTION_FIELD1 );
            if( field == null )
            {
                throw new ClientMessageException( MSG.getMsg( "helpdesk.heatmap.error.fieldmissing" ) );
            }
        } );
        // interval options, visible only if a date field is selected
        UIProperty intervalProp = group.select().options( OPTION_DATE_INTERVAL,
                                                          MSG.getMsg( "helpdesk.heatmap.timeUnit" ),
                                                          "",
                                                          getIntervalOptions() );
        UIConditionBuilder intervalCondition = null;
        // getDateFieldKeys always contains at least the inquiry and close date, so the condition
        // is always created. Further keys are OR-ed, and their order does not matter.
        for( String dateFieldKey : dateFieldKeys )
        {
            if( intervalCondition == null )
            {
                intervalCondition = intervalProp.visibleWhen( field1Prop, UIConditionOperator.EQ, dateFieldKey );
            }
            else
            {
                intervalCondition.or( field1Prop, UIConditionOperator.EQ, dateFieldKey );
            }
        }
        ui.defaultValue( OPTION_DATE_INTERVAL, INTERVAL_DAY );
        // option "date count", visible only if a date field is selected
        UIProperty countProp = group.input().fixedNumber( OPTION_DATE_COUNT,
                                                          MSG.getMsg( "helpdesk.heatmap.dateCount" ) );
        UIConditionBuilder countCondition = null;
        for( String dateFieldKey : dateFieldKeys )
        {
            if( countCondition == null )
            {
                countCondition = countProp.visibleWhen( field1Prop, UIConditionOperator.EQ, dateFieldKey );
            }
            else
            {
                countCondition.or( field1Prop, UIConditionOperator.EQ, dateFieldKey );
            }
        }
        ui.defaultValue( OPTION_DATE_COUNT, 10 );
        WidgetValidators.addValidatorIntegerMustBePositive( ui,
                                                            OPTION_DATE_COUNT,
                                                            MSG.getMsg( "helpdesk.heatmap.dateCount" ),
                                                            false );

        // Sub resource option, visible only if the resource field is selected
        UIProperty subResInParent = group.checkbox().create( "option.subresourceInParent",
                                                             MSG.getMsg( "helpdesk.option.subresourceInParent" ) );
        // This checkbox is visible only when grouping by the resource field.
        subResInParent.visibleWhen( OPTION_FIELD1, UIConditionOperator.EQ, Tickets.FIELD_RESOURCE_GUID.getKey() );

        // Level for category groupings
        UIProperty categoryLevel = group.input().fixedNumber( "option.categoryParentLevel.field1",
                                                              MSG.getMsg( "helpdesk.option.categoryParentLevel" ),
                                                              MSG.getMsg( "helpdesk.option.categoryParentLevel.tooltip" ),
                                                              MSG.getMsg( "helpdesk.option.categoryParentLevel.placeholder" ) );

        // The parent-level input is visible only when grouping by category.
        categoryLevel.visibleWhen( OPTION_FIELD1, UIConditionOperator.EQ, Tickets.FIELD_CATEGORY_ID.getKey() );
        WidgetValidators.addValidatorIntegerMustBePositive( ui,
                                                            "option.categoryParentLevel.field1",
                                                            MSG.getMsg( "helpdesk.option.categoryParentLevel" ),
                                                            false );

        HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI()
    {
        UIBuilder ui = super.getSettingsUI();
        // The limit options go into the last group the superclass built.
        UIGroup group = ui.getGroups().get( ui.getGroups().size() - 1 );
        WidgetsUtils.appendLimitNOptions( ui, group );

        ui.defaultValue( OPTION_FIELD1, "resourceid" );
        // The default filter is built from the current display value of status 300 each time the
        // settings UI is created. A renamed status therefore changes this default text.
        ui.defaultValue( "ticketFilter", "Status:<\"" + StatusManager.getInstance().get( 300 ).getDisplayValue() + "\"" );
        return ui;
    }

    protected <T> void prepareDataForClient( Map<String, Integer> dataCountArg, ClientWidgetKey clientKey, Map<String, Object> settings )
    {
        String fieldKey1 = (String)settings.get( OPTION_FIELD1 );
        Field<?> field1 = getConfiguredField( fieldKey1 );
        if( field1 == null )
        {
            // An unknown field is reported to the client and no values are sent.
            sendError( clientKey,
                       MSG.getMsg( "helpdesk.error.fieldDoesNotExist", new Object[]{ fieldKey1 } ) );
            return;
        }
        Supplier<MultiValue> supplier = () -> {
            // The supplier works on a copy, so filling intervals and regrouping never change the
            // map the delegate passed in.
            Map<String, Integer> dataCounts = new HashMap<>(dataCountArg);
            String fieldKey = (String)settings.get( OPTION_FIELD1 );

            MultiValue values = new MultiValue();
            values.addRow( MSG.getMsg( "helpdesk.ticketsgrouped.rowLabel" ), null );

            // Handle date fields differently - fill in missing intervals
            if( isDateField( fieldKey ) )
            {
                String interval = (String)settings.get( OPTION_DATE_INTERVAL );
                if( interval == null )
                {
                    interval = INTERVAL_DAY;
                }
                Object countObj = settings.get( OPTION_DATE_COUNT );
                int count = countObj != null ? ((Number)countObj).intValue() : 10;
                fillMissingDateIntervals( dataCounts, interval, count );
                
                // Sort interval keys chronologically
                List<String> sortedKeys = new ArrayList<>(dataCounts.keySet());
                // A null key, if present, sorts first and is shown with the not-assigned label.
                // All other keys sort chronologically because of their zero-padded format.
                Collections.sort( sortedKeys, Comparator.nullsFirst( Comparator.naturalOrder() ) );
                
                Locale locale = ClientLocale.getThreadLocale();
                for( String intervalKey : sortedKeys )
                {
                    String displayName = formatIntervalKeyForDisplay( intervalKey, interval, locale );
                    values.addName( displayName );
                    values.addValue( dataCounts.get( intervalKey ) );
                }
            }
            else
            {
                // Non-date fields: original processing
                dataCounts = HDWidgetUtils.reGroupHierarchicalFields( settings, dataCounts, OPTION_FIELD1 );

                // getConfiguredField returned non-null for this key in the check above, so the
                // dereference holds for the same settings.
                @SuppressWarnings("unchecked") // field cannot have different types
                FieldType<T> fieldType = (FieldType<T>)getConfiguredField( fieldKey ).getFieldType();

                if( "priorityid".equals( fieldKey ) )
                {
                    // special ordering for priority like in ticket ui 
                    List<Integer> ids = new ArrayList<>();
                    // Every key must parse as an integer, or Integer.valueOf throws. Sorting the
                    // numeric IDs gives the ID order rather than alphabetical order of the labels.
                    for( String fieldId : dataCounts.keySet() )
                    {
                        ids.add( Integer.valueOf( fieldId ) );
                    }
                    Collections.sort( ids );
                    for( Integer prioId : ids )
                    {
                        String displayValue = fieldType.getDisplayValue( fieldType.valueOf( prioId.toString() ) );
                        values.addName( displayValue );
                        values.addValue( dataCounts.get( prioId.toString() ) );
                    }
                }
                else
                {
                    Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
                    // Display values that the collator treats as equal share one entry, and their
                    // counts are summed. For example, two IDs with the same label and counts 3 and
                    // 4 give one row of 7.
                    Map<String, Integer> sortedResult = new TreeMap<>( ( a, b ) -> collator.compare( a, b ) );
                    // sort by value and summarize value of not unique display values
                    for( Map.Entry<String, Integer> entry : dataCounts.entrySet() )
                    {
                        String fieldId = entry.getKey();
                        Integer count = entry.getValue();
                        String displayValue = fieldType.getDisplayValue( fieldType.valueOf( fieldId ) );
                        // Every value without a display text is shown under the same not-assigned
                        // label, so all of them merge into a single row.
                        if( StringFunctions.isEmpty( displayValue ) )
                        {
                            displayValue = "<" + MSG.getMsg( "txt.notassigned" ) + ">";
                        }
                        Integer existingCount = sortedResult.get( displayValue );
                        if( existingCount != null )
                        {
                            count = Integer.valueOf( count.intValue() + existingCount.intValue() );
                        }

                        sortedResult.put( displayValue, count );
                    }
                    sortedResult.entrySet().forEach( ( e ) -> {
                        values.addName( e.getKey() );
                        values.addValue( e.getValue() );
                    } );
                }
            }
            // This is applied after all names and values have been added in display order.
            WidgetsUtils.reduceDataSetsToTop( settings, values );
            return values;
        };
        sendValues( clientKey, supplier, settings );
    }
}
