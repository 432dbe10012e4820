/*
 * Feeds a dashboard table listing the tickets that have been open longest, limited to a
 * configurable count. The search delegate's ticket ids are not read: the listener variant matches
 * status ids below 300, while the rows come from SQL run in searchResultToValue, ordered by start
 * time and cut to topX. When the ticket filter settings yield an id set, a second query scans all
 * matching rows and keeps the first topX ids found in that set. onDataChanged turns each (ticket
 * id, open duration) pair into a four-column row with a days-and-hours label. The widget class
 * forwards registration unchanged and builds the settings UI.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.config.ConfigurationManager;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Widget showing the longest open tickets.
 */
public class LongestOpenTicketWidget implements  AbstractTicketWidget {

    /**
     * Settings key for the row count; LongestOpenTicketWidgetSettings reads the same literal key
     * and falls back to 5 on missing or invalid values.
     */
    private static final String OPTION_TOPX = "topX";

    /**
     * Used only as the input's default; the helper's own fallback is also 5 but does not read this
     * constant.
     */
    private static final int DEFAULT_TOPX = 5;

    private WidgetTicketSearchDelegate<List<DataSet>> delegate = new WidgetTicketSearchDelegate<List<DataSet>>() {

        @Override
        protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery,
                @Nonnull Map<String, Object> settings ) {
            AndSearchExpression exp = new AndSearchExpression();
            // Only the listener variant gets a status range; the query variant matches only
            // tickets whose status id equals -5000.
            if(forListenerElseForQuery){
                exp.add( new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchTermOperator.LT, 300 ) );
            }
            else {
                // disable search for list
                exp.add( new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchTermOperator.Equals, Integer.valueOf("-5000")) );
            }
            return new SearchCommand( exp );
        }

        @Override
        protected void onDataChanged( List<DataSet> result, @Nonnull ClientWidgetKey clientKey, @Nonnull Map<String, Object> settings )
        {
            // The table is built inside the supplier passed to sendData, not before the call.
            sendData( clientKey, () -> {
                MultiValue values = new MultiValue();
                values.addName( MSG.getMsg( "helpdesk.longestopentickets.category.ticketId" ) ); // ticket id
                values.addName( Tickets.ATTRIBUTE_STATUS_ID.getLabel() ); // ticket state
                values.addName( Tickets.FIELD_SUBJECT.getLabel() ); // ticket subject
                values.addName( MSG.getMsg( "helpdesk.longestopentickets.category.openTime" ) ); // open time


                for( DataSet entry : result )
                {
                    try
                    {
                        StringBuilder durStr = new StringBuilder();
                        Duration duration = Duration.ofMillis( entry.openTimeMs );

                        // Example: 93,600,000 ms gives 1 day, so "duration.days" with 1 plus a
                        // comma is appended and 2 hours remain; 7,200,000 ms skips the day part.
                        // Minutes are dropped because toHours truncates.
                        long days = duration.toDays();
                        if( days > 0 )
                        {
                            durStr.append( MSG.getMsg( "duration.days", days ) + ", " );
                            // Removing the whole days makes toHours return only the remainder,
                            // from 0 to 23.
                            duration = duration.minusDays( days );
                        }

                        long hours = duration.toHours();
                        durStr.append( MSG.getMsg( "duration.hours", hours ) );

                        // Status and subject come from the current ticket, while the duration
                        // comes from the SQL start time.
                        TicketVO ticket = TicketManager.getReader().getTicket( entry.ticketId );

                        // The URI is built before addRow is called, so a failure skips the whole
                        // row instead of leaving it half filled.
                        values.addRow( "#" + entry.ticketId, new URI( "ticketlist/ticket/" + entry.ticketId ) );

                        // ticket id with link to ticket
                        values.addValue( "#" + entry.ticketId );

                        // ticket state
                        values.addValue( "../images/data/0/" + ticket.getStatusID() + "?size=16", "" );

                        // ticket subject
                        values.addValue( ticket.getSubject() );

                        // open time
                        values.addValue( durStr.toString() );

                    }
                    catch( URISyntaxException e )
                    {
                        // Only URI errors are caught; other exceptions inside the supplier leave
                        // it.
                        HDLogger.error( e );
                    }
                }

                return values;
            } );
        }

        @Override
        protected List<DataSet> searchResultToValue(Set<Integer> tickets, @Nonnull Map<String, Object> settings) {

            // The tickets parameter is never read; the filtered id set is derived from the
            // settings by another widget's static helper.
            Set<Integer> filteredTicketIDs = AverageCountOfEmailsReceivedWidget.getFilteredTicketIDs(settings);
            // A null set selects the unfiltered top-N query.
            if (filteredTicketIDs == null)
            {
                return executeTopNQuery( settings );
            }

            // Always at least 1, because the helper replaces missing, fractional or non-positive
            // values with 5.
            int topX = LongestOpenTicketWidgetSettings.getConfiguredTopX( settings );
            // An empty set returns no rows without opening a database connection.
            if (filteredTicketIDs.isEmpty())
            {
                return new ArrayList<>();
            }

            return executeFilteredQuery(settings, topX, filteredTicketIDs);
        }

        @Override
        protected Set<String> dataRelevantKeys()
        {
            // Extends the inherited key set with topX, so changing the row count counts as
            // data-relevant.
            Set<String> dataRelevantKeys = super.dataRelevantKeys();
            dataRelevantKeys.add( OPTION_TOPX );
            return dataRelevantKeys;
        }

        private String buildSqlTopN( @Nonnull Map<String, Object> settings )
        {
            // topX is a positive int, so concatenating it into the SQL yields a plain number.
            int topX = LongestOpenTicketWidgetSettings.getConfiguredTopX( settings );
            // The row-limit syntax depends on the driver of the configuration entry named HDS,
            // parsed from the DB_CONFIGS setting.
            String string = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS );
            DatabaseConfigInfoList dbConfigs = DatabaseConfigInfoList.valueOf( string );
            DatabaseConfigInfo databaseConfigInfo = dbConfigs.get( "HDS" );

            // All three variants select ticket id and start time for rows whose joined tblBuendel
            // status lies from 0 to 299, oldest start time first; they differ only in how the
            // result is cut to topX rows.
            return switch( databaseConfigInfo.getDriver() )
            {
                // The \s escape keeps the trailing space that a text block would strip, so "limit"
                // and the appended number stay apart.
                case mariadb, mysql -> """
                        SELECT t.AufID, r.StartZeit from tblAuftraege t
                        inner join tblRealisierung r on t.AutorisierenReaID = r.ReaID
                        inner join tblBuendel b on t.BunID = b.BunID
                        where b.Status >=0 and b.Status < 300
                        order by r.StartZeit
                        limit\s"""
                        + topX;
                // The extra indent on the line after the number survives text block stripping and
                // separates the number from the column list.
                case inetdae7 -> """
                        SELECT TOP\s"""
                        + topX
                        + """
                         t.AufID, r.StartZeit from tblAuftraege t
                        inner join tblRealisierung r on t.AutorisierenReaID = r.ReaID
                        inner join tblBuendel b on t.BunID = b.BunID
                        where b.Status >=0 and b.Status < 300
                        order by r.StartZeit""";
                case inetora -> """
                        SELECT t.AufID, r.StartZeit from tblAuftraege t
                        inner join tblRealisierung r on t.AutorisierenReaID = r.ReaID
                        inner join tblBuendel b on t.BunID = b.BunID
                        where b.Status >=0 and b.Status < 300
                        order by r.StartZeit
                        FETCH FIRST\s"""
                        + topX
                        + " ROWS ONLY";
                // Any other driver fails with an IllegalStateException naming it, which passes
                // through executeTopNQuery because that method only catches SQLException.
                default -> throw new IllegalStateException( databaseConfigInfo.getDriver().name() );
            };
        }

        @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "we provide the sql")
        private List<DataSet> executeTopNQuery( @Nonnull Map<String, Object> settings )
        {
            List<DataSet> result = new ArrayList<>();
            ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            // try-with-resources closes the result set, statement and connection even when reading
            // fails.
            try( Connection c = factory.getConnection();
                 PreparedStatement pstm = c.prepareStatement( buildSqlTopN( settings ) );
                 ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    int ticketId = rs.getInt( 1 );
                    Timestamp startDate = rs.getTimestamp( 2 );
                    // Open time is now minus start time: a start 3 hours ago gives 10,800,000 ms.
                    result.add( new DataSet( ticketId, System.currentTimeMillis() - startDate.getTime() ) );
                }
            }
            catch( SQLException e )
            {
                // On an SQL error the rows read before it are still returned.
                HDLogger.error( e );
            }
            return result;
        }

        // Same joins and status range as the top-N query but without a row limit and with BunID as
        // the second column, which moves the start time to column 3.
        private String buildSqlAllResults( @Nonnull Map<String, Object> settings )
        {
            String string = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS );
            DatabaseConfigInfoList dbConfigs = DatabaseConfigInfoList.valueOf( string );
            DatabaseConfigInfo databaseConfigInfo = dbConfigs.get( "HDS" );

            return "SELECT t.Aufid, t.BunID, r.StartZeit from tblAuftraege t\n" +
                   "inner join tblRealisierung r on t.AutorisierenReaID = r.ReaID\n" +
                   "inner join tblBuendel b on t.BunID = b.BunID\n" +
                   "where b.Status >=0 and b.Status < 300\n" +
                   "order by r.StartZeit";
        }

        private List<DataSet> executeFilteredQuery(@Nonnull Map<String, Object> settings, int topX, @Nonnull Set<Integer> filteredTicketIDs)
        {
            List<DataSet> result = new ArrayList<>();
            ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

            try
                    ( Connection c = factory.getConnection();
                      PreparedStatement pstm = c.prepareStatement(buildSqlAllResults( settings ));
                      ResultSet rs = pstm.executeQuery())
            {
                // rs.next() runs before the size check, so one more row is advanced once the list
                // is full. Rows arrive in start-time order, so the first topX ids found in the set
                // are the oldest of that set.
                while( rs.next() && result.size() < topX )
                {
                    int ticketId = rs.getInt(1);
                    Timestamp startDate = rs.getTimestamp(3);

                    if(filteredTicketIDs.contains(ticketId))
                    {
                        result.add(new DataSet(ticketId, System.currentTimeMillis() - startDate.getTime()));
                    }
                }
            }
            catch (SQLException e)
            {
                // On failure the rows collected so far are still returned.
                HDLogger.error( "Failed to execute filtered query", e );
            }

            return result;
        }
    };

    @Override
    public @Nonnull String getExtensionName()
    {
        return "helpdesk.longestopentickets"; // $NON-NLS-1$
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( "tickets_longestopen.svg" ); //$NON-NLS-1$
    }

    @Override
    public @Nonnull String getRenderer( @Nonnull Map<String, Object> settings )
    {
        return "dashboard-widget-table"; // $NON-NLS-1$
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition ) {
        // The definition is passed on unchanged.
        delegate.register( clientID, definition );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition ) {
        delegate.unregister( clientID, definition );
    }

    @Override
    public @Nullable UIBuilder getSettingsUI()
    {
        // Base settings are added first, then a single options group.
        UIBuilder ui = new TicketFilterUIBuilder( MSG );
        appendBaseSettings( ui );
        UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        // Top X number of entries
        group.input().fixedNumber( OPTION_TOPX,
                                MSG.getMsg( "helpdesk.longestopentickets.option.xTickets" ), //$NON-NLS-1$
                                "", //$NON-NLS-1$
                                String.valueOf( DEFAULT_TOPX ) );

        // A missing topX passes; otherwise the value must be a whole number of at least 1. "3.0"
        // passes as 3, while "2.5", "0" and "abc" raise a ClientMessageException.
        ui.validator( setting -> {
            Object topX = setting.get( OPTION_TOPX );
            if( topX == null )
            {
                return;
            }
            Integer parsedTopX = LongestOpenTicketWidgetSettings.parseWholeNumber( topX );
            if( parsedTopX == null || parsedTopX < 1 )
            {
                throw new ClientMessageException( MSG.getMsg( "helpdesk.longestopentickets.option.xTickets.invalid" ) );
            }
        } );
        // A second positive-integer check from WidgetValidators runs in addition to the one above.
        WidgetValidators.addValidatorIntegerMustBePositive( ui, OPTION_TOPX, MSG.getMsg( "helpdesk.longestopentickets.option.xTickets" ), false );


        // Ticket filter controls are added to the same options group.
        HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );


        return ui;
    }

    /**
     * openTimeMs is the time elapsed since the start time, in milliseconds, taken when the row was
     * read.
     */
    private record DataSet(int ticketId, long openTimeMs){};
}
