/*
 * Feeds a dashboard table with tickets whose status id is below 300 and whose deadline falls
 * within a selectable number of days around now. The anonymous search delegate builds the ticket
 * search from the widget settings. It turns the matching ticket ids into (id, deadline) pairs
 * sorted by deadline, and turns those into a four-column MultiValue sent to the client. The widget
 * class forwards client registration to that delegate with the table representation forced, and
 * contributes the time-window and ticket-filter settings. Both delegate callbacks read the window
 * from the same settings key and each takes its own current time.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.dashboard.widgets.util.TimeWindow;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DeadlineUpcomingTicketWidget extends AbstractMultiValueDashboardWidget implements AbstractTicketWidget {

    /**
     * Settings key read by the search, the result filter, dataRelevantKeys and the settings UI;
     * its value is a TimeWindow key.
     */
    private static final String OPTION_TIME_WINDOW = "timeWindow";

    /**
     * Used both when the setting is absent and as the UI default, so a widget saved without a
     * window behaves like one set to this value.
     */
    private static final String OPTION_TIME_WINDOW_DEFAULT = TimeWindow.NEXT_7_DAYS.getKey(); // next 7 days

    /**
     * Holds all per-client search and push logic; register and unregister only forward to it.
     */
    private WidgetTicketSearchDelegate<List<DataSet>> delegate = new WidgetTicketSearchDelegate<List<DataSet>>()
    {
        @Override
        protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery, @Nonnull Map<String, Object> settings )
        {
            // Every condition added below is ANDed, so each one narrows the match further.
            AndSearchExpression exp = new AndSearchExpression();
            SearchExpression globalSearchExpression =
                TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID, ClientLocale.getThreadLocale() );
            // When the account has no visibility expression, none is added and only the remaining
            // conditions apply.
            if( globalSearchExpression != null )
            {
                exp.add( globalSearchExpression );
            }
            exp.add( new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchTermOperator.LT, 300 ) );

            // Get the selected time window
            String timeWindowKey = (String)settings.getOrDefault( OPTION_TIME_WINDOW,
                                                                  OPTION_TIME_WINDOW_DEFAULT );
            TimeWindow window = TimeWindow.fromKey( timeWindowKey );

            // Calculate start and end times based on the selected time window
            long now = System.currentTimeMillis();
            // For a window of 7 days this is 604,800,000 ms.
            long daysInMillis = TimeUnit.DAYS.toMillis( window.getDays() );

            // For a window, calculate start (past) and end (future) relative to now
            long startTime = now - Math.abs( daysInMillis );
            // The range is symmetric around now: with 7 days, a ticket due 3 days ago and one due
            // in 6 days both fall between startTime and endTime, so deadlines already passed
            // within the window are matched too.
            long endTime = now + daysInMillis;

            // Search for tickets with deadlines in the upcoming time window
            exp.add( new SearchCondition( Tickets.FIELD_DEADLINE.getKey(), SearchTermOperator.BETWEEN,
                                          new Long[]{startTime, endTime} ) );

            // Ticket filter options chosen in the widget settings are appended after the fixed
            // conditions.
            HDWidgetUtils.addTicketFilterToExpression( exp, settings );

            // The listener variant gets the deadline condition of 0 or more on top of the BETWEEN
            // range; the query variant has only the range.
            if( forListenerElseForQuery )
            {
                // all tickets with deadline (we use bigger or equals value 0, so null was filtered out)
                exp.add( new SearchCondition( Tickets.FIELD_DEADLINE.getKey(), SearchTermOperator.GE, 0L ) );
            }

            return new SearchCommand( exp );
        }

        @Override
        protected void onDataChanged( @Nonnull List<DataSet> result, @Nonnull ClientWidgetKey clientKey,
                                      @Nonnull Map<String, Object> settings )
        {
            // The four names define the columns; every row below adds exactly four values in the
            // same order.
            MultiValue values = new MultiValue();
            values.addName( MSG.getMsg( "helpdesk.deadlineupcomingtickets.category.ticketId" ) ); // ticket id
            values.addName( Tickets.ATTRIBUTE_STATUS_ID.getLabel() ); // ticket state
            values.addName( Tickets.FIELD_SUBJECT.getLabel() ); // ticket subject
            values.addName( MSG.getMsg( "helpdesk.deadlineupcomingtickets.category.deadline" ) ); // deadline time

            // Rows keep the order of result; searchResultToValue sorts its list by ascending
            // deadline.
            for( DataSet entry : result )
            {
                try
                {
                    // The ticket is read again for status and subject, while the deadline shown is
                    // the value stored in the DataSet.
                    TicketVO ticket = TicketManager.getReader().getTicket( entry.ticketId );

                    // The URI is built before addRow is called, so if it throws, the row and its
                    // four values are skipped together instead of leaving a half-filled row.
                    values.addRow( "#" + entry.ticketId, new URI( "ticketlist/ticket/" + entry.ticketId ) );

                    // ticket id with link to ticket
                    values.addValue( "#" + entry.ticketId );

                    // ticket state
                    values.addValue( "../images/data/0/" + ticket.getStatusID() + "?size=16", "" );

                    // ticket subject
                    values.addValue( ticket.getSubject() );

                    // deadline time
                    values.addValue( Tickets.FIELD_DEADLINE.valueToString( entry.deadline ) );

                }
                catch( URISyntaxException e )
                {
                    // Only URI errors are caught here; other exceptions from getTicket or the
                    // value calls leave this method.
                    HDLogger.error( e );
                }
            }

            sendValues( clientKey, () -> values, settings );
        }

        @Override
        protected @Nonnull List<DataSet> searchResultToValue( @Nonnull Set<Integer> tickets, @Nonnull Map<String, Object> settings )
        {
            List<DataSet> result = new ArrayList<>();

            // Get the selected time window
            String timeWindowKey = (String)settings.getOrDefault( OPTION_TIME_WINDOW,
                                                                  OPTION_TIME_WINDOW_DEFAULT );
            TimeWindow window = TimeWindow.fromKey( timeWindowKey );

            // Calculate end time based on the selected time window
            long now = System.currentTimeMillis();
            long daysInMillis = TimeUnit.DAYS.toMillis( window.getDays() );
            // Only the upper bound is checked here; any non-null deadline up to endTime passes,
            // including ones in the past.
            long endTime = now + daysInMillis;

            // Each ticket is read again, so its deadline is taken at its current value rather than
            // the one the search saw.
            for( Integer ticketId : tickets )
            {
                try
                {
                    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                    Long deadline = ticket.getDeadline();

                    // Only include tickets with deadlines in the selected time window
                    if( deadline != null && deadline <= endTime )
                    {
                        result.add( new DataSet( ticketId, deadline ) );
                    }
                }
                catch( Exception e )
                {
                    // A ticket that cannot be read is logged at debug level and left out, so one
                    // failure does not drop the whole result.
                    HDLogger.debug( "Failed to process ticket " + ticketId, e );
                }
            }

            // sort by deadline
            result.sort( ( o1, o2 ) -> Long.compare( o1.deadline, o2.deadline ) );

            // The list is in ascending deadline order, so the earliest deadline, past or future,
            // comes first.
            return result;
        }

        @Override
        protected Set<String> dataRelevantKeys()
        {
            // Extends the inherited key set with the time window, so a change to that setting
            // counts as data-relevant.
            Set<String> dataRelevantKeys = super.dataRelevantKeys();
            dataRelevantKeys.add( OPTION_TIME_WINDOW );
            return dataRelevantKeys;
        }
    };

    /**
     * Creates a new instance.
     */
    public DeadlineUpcomingTicketWidget()
    {
        super( "helpdesk.deadlineupcomingtickets", null, null );
    }

    @Override
    public @Nullable URL getIcon()
    {
        // Resolved relative to this class's package; getResource returns null when the file is
        // absent.
        return getClass().getResource( "tickets_deadline.svg" ); //$NON-NLS-1$
    }

    @Override
    public @Nonnull String getRenderer( @Nonnull Map<String, Object> settings )
    {
        // Always the table renderer, whatever the settings.
        return "dashboard-widget-table"; // $NON-NLS-1$
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        // Force table representation by modifying the settings before delegate registration
        Map<String, Object> mutableSettings = new HashMap<>( definition.getSettings() );
        // The copy leaves the caller's definition untouched while representation is pinned to
        // table, whatever the stored settings say.
        mutableSettings.put( "representation", "table" ); // $NON-NLS-1$ $NON-NLS-2$

        // Create a new definition with modified settings
        DashboardWidgetDefinition modifiedDefinition = new DashboardWidgetDefinition(
                definition.getID(),
                definition.getWidgetKey(),
                definition.getPosition(),
                mutableSettings
        );

        // The delegate only sees the copy; id, widget key and position are carried over unchanged.
        delegate.register( clientID, modifiedDefinition );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        // Receives the definition as passed in, without the representation override applied in
        // register.
        delegate.unregister( clientID, definition );
    }

    @Override
    public @Nonnull UIBuilder getUIBuilder()
    {
        return new TicketFilterUIBuilder( MSG );
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        // All options of this widget go into this one group, which the ticket filter option joins
        // at the end.
        UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        // Time window dropdown (excluding "Unlimited")
        List<SelectOption> timeWindowOptions = Arrays.stream( TimeWindow.values() )
                .filter( w -> w.getDays() > 0 ) // Exclude Unlimited (0)
                .map( w -> new SelectOption( w.getKey(), MSG.getMsg( "helpdesk.option.timeWindow." + w.getKey() ) ) ) //$NON-NLS-1$
                .collect( Collectors.toList() );
        // The choices are the TimeWindow values with a positive day count, each labelled through a
        // message key built from its own key.
        group.select().options( OPTION_TIME_WINDOW,
                                MSG.getMsg( "helpdesk.option.timeWindow" ), //$NON-NLS-1$
                                null,
                                timeWindowOptions );
        ui.defaultValue( OPTION_TIME_WINDOW,
                         OPTION_TIME_WINDOW_DEFAULT );

        // Transpose the table by default
        ui.defaultValue( "table_transpose", Boolean.TRUE ); // $NON-NLS-1$

        // Force representation to "table" by setting it as a default value
        ui.getDefaultValues().put( "representation", "table" ); // $NON-NLS-1$ $NON-NLS-2$

        // Ticket filter controls are added last, after the defaults above have been set.
        HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );
    }

    /**
     * Pairs a ticket id with the deadline read in searchResultToValue; the deadline is a
     * primitive, so only non-null deadlines reach this type.
     */
    private record DataSet(int ticketId, long deadline) {
    }
}
