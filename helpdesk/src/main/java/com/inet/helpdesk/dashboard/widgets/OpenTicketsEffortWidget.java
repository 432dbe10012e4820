/*
 * Sums the target-time effort of the open tickets that the viewing account can see, and shows the
 * sum as a single value in hours. An inner search delegate does the work. It builds a search
 * command from ticket visibility, the configured ticket filter and status rules. It then turns the
 * matching ticket IDs into a sum using the search engine's index of target times, and sends the
 * result to the client when the data changes. The widget forwards register and unregister calls to
 * that delegate and supplies the icon, the settings UI and the label.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * This widget shows the estimated effort for all open tickets.
 */
public class OpenTicketsEffortWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget
{

    /**
     * A single delegate instance receives every register and unregister call of this widget. It is
     * typed on Integer, which is the type that searchResultToValue returns and onDataChanged
     * receives.
     */
    private WidgetTicketSearchDelegate<Integer> delegate = new WidgetTicketSearchDelegate<Integer>()
    {

        @Override
        protected void onDataChanged( @Nonnull Integer effortSum,
                                      @Nonnull ClientWidgetKey clientKey,
                                      @Nonnull Map<String, Object> settings )
        {
            // The sum is divided by 60 for display, so a whole multiple of 60 shows no decimals
            // and any other value shows two: 120 gives "2 h" and 90 gives "1.50 h". The long form
            // uses the localized hours text instead of "h".
            Supplier<String> supplierLong =
                                          ( ) -> effortSum % 60 > 0 ? "%.2f " + MSG.getMsg( "helpdesk.openticketseffort.hours" ) : "%.0f "
                                                            + MSG.getMsg( "helpdesk.openticketseffort.hours" );
            Supplier<String> supplierShort =
                                           ( ) -> effortSum % 60 > 0 ? "%.2f h" : "%.0f h";
            // The cast to double keeps the fraction; integer division would turn 90 into 1 instead
            // of 1.5.
            sendValue( clientKey, (double)effortSum / 60, supplierLong, supplierShort, settings );
        }

        @Override
        protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID,
                                                              boolean forListenerElseForQuery,
                                                              @Nonnull Map<String, Object> settings )
        {
            // All conditions added below are combined with AND, so each one narrows the set of
            // tickets that are summed.
            AndSearchExpression exp = new AndSearchExpression();
            SearchExpression globalSearchExpressionForAllVisibleTickets =
                                                                        TicketManager.getReader()
                                                                                     .getGlobalSearchExpressionForAllVisibleTickets(
                                                                                                                                    accountID,
                                                                                                                                    ClientLocale.getThreadLocale() );
            // When the reader returns no visibility expression, no visibility condition is added
            // to the search.
            if( globalSearchExpressionForAllVisibleTickets != null )
            {
                exp.add( globalSearchExpressionForAllVisibleTickets );
            }
            HDWidgetUtils.addTicketFilterToExpression( exp, settings );
            // Only tickets whose status ID is below 300 are counted.
            exp.add( new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(),
                                          SearchCondition.SearchTermOperator.LT, 300 ) );
            // For supporters, tickets whose bundleslave flag is true are excluded; other users get
            // no condition on that flag.
            if( HDUsersAndGroups.isSupporter() )
            {
                exp.add( new SearchCondition( "bundleslave",
                                              SearchCondition.SearchTermOperator.Equals, false ) );
            }
            exp.add( new SearchCondition( Tickets.FIELD_TARGET_TIME.getKey(),
                                          SearchCondition.SearchTermOperator.StartsWith, "" ) );
            return new SearchCommand( exp );

        }

        @Override
        protected Integer searchResultToValue( Set<Integer> searchResult, Map<String, Object> settings )
        {
            // Walks the search engine's entries for the target time field and keeps only ticket
            // IDs contained in searchResult. Each entry maps one target time value to the set of
            // tickets that have it.
            Iterator<Map.Entry<Integer, Set<Integer>>> entryIterator =
                                                                 TicketManager.getReader().getSearchEngine().createEntryIterator(
                                                                                                                                 Tickets.FIELD_TARGET_TIME.getSearchTag(),
                                                                                                                                 null,
                                                                                                                                 t -> searchResult.contains( t ) );

            // AtomicInteger serves as a counter that the lambda below can update, because a local
            // int could not be changed inside it.
            AtomicInteger sum = new AtomicInteger();
            // Each value is weighted by its ticket count: 30 with three tickets and 45 with two
            // give 90 + 90 = 180, which is shown as 3 h. An empty search result gives 0.
            entryIterator.forEachRemaining( e -> sum.addAndGet( e.getKey() * e.getValue().size() ) );
            return sum.get();
        }
    };

    /**
     * Default constructor.
     */
    public OpenTicketsEffortWidget()
    {
        super( "helpdesk.openticketseffort", null, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon()
    {
        return getClass().getResource( "tickets_effort.svg" );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public UIBuilder getUIBuilder()
    {
        // The settings UI is a ticket filter builder whose keys are prefixed with the extension
        // name and a dot.
        return new TicketFilterUIBuilder( MSG, getExtensionName() + "." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        // The ticket filter option goes into one "data.options" group with an empty key.
        UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) );

        HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        delegate.register( clientID, definition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition definition )
    {
        delegate.unregister( clientId, definition );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        // Returns an empty default label for every setting.
        return "";
    }

}
