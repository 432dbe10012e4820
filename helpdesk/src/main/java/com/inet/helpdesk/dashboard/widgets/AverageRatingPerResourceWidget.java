/*
 * Computes, for a dashboard chart, the average of a chosen rating field per resource group over
 * the tickets the current account may see. The delegate builds the ticket search from visibility,
 * the configured ticket filter and a field condition. It turns the matching ticket ids into a map
 * from resource GUID to average. On each change it converts that map into one labelled row of
 * names and values, optionally cut to the top N, and sends it to the client. The widget forwards
 * registration to the delegate and builds the settings form where the rating field is chosen.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class AverageRatingPerResourceWidget extends AbstractMultiValueDashboardWidget implements AbstractTicketWidget
{
    /**
     * Settings key of the selected rating field
     */
    public static final String OPTION_FIELD       = "ratingField";

    /**
     * Holds the search logic for every client of this widget; register and unregister only forward
     * to it. Its results map each resource group GUID to an average rating.
     */
    private WidgetTicketSearchDelegate<Map<GUID, Double>> delegate = new WidgetTicketSearchDelegate<>()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountID,
                                                              boolean forListenerElseForQuery,
                                                              @Nonnull Map<String, Object> settings )
        {
            // All conditions are combined with AND, so a ticket must be visible, pass the
            // configured filter and match the field condition.
            AndSearchExpression exp = new AndSearchExpression();
            SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader()
                                                                                       .getGlobalSearchExpressionForAllVisibleTickets(accountID,
                                                                                                                                      ClientLocale.getThreadLocale());
            // The visibility expression is added only when the reader returns one; otherwise the
            // search is not narrowed by visibility.
            if( globalSearchExpressionForAllVisibleTickets != null )
            {
                exp.add( globalSearchExpressionForAllVisibleTickets );
            }
            HDWidgetUtils.addTicketFilterToExpression( exp, settings );

            String leftOperand = (String)settings.get( OPTION_FIELD );
            // With no field chosen, the condition uses the initial REA step id attribute compared
            // with an empty string; otherwise the chosen field key is the left operand with an
            // empty prefix.
            if( StringFunctions.isEmpty( leftOperand ) )
            {
                exp.add( new SearchCondition( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID.getKey(), SearchCondition.SearchTermOperator.Equals, "" ) );
            }
            else
            {
                exp.add( new SearchCondition( leftOperand, SearchCondition.SearchTermOperator.StartsWith, "" ) );
            }
            return new SearchCommand( exp );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onDataChanged( Map<GUID, Double> result,
                                      @Nonnull ClientWidgetKey clientKey,
                                      @Nonnull Map<String, Object> settings )
        {
            final UserGroupManager manager = UserGroupManager.getInstance();
            final MultiValue values = new MultiValue();
            // All resources share this one row; each loop pass adds one name and one value, so
            // names and values stay aligned by position.
            values.addRow( AbstractTicketWidget.MSG.getMsg( "helpdesk.averageRating.rowLabel" ), null );

            for( Map.Entry<GUID, Double> entry : result.entrySet() )
            {
                GUID key = entry.getKey();
                // A null GUID is shown under the not-assigned label.
                if( key == null )
                {
                    values.addName( AbstractTicketWidget.MSG.getMsg( "txt.notassigned" ) );
                }
                else
                {
                    final UserGroupInfo group = manager.getGroup( key );
                    // If the manager does not know the group, the raw GUID is used as the name
                    // instead of a display name.
                    if( group == null )
                    {
                        values.addName( key );
                    }
                    else
                    {
                        values.addName( UsersAndGroups.getFullGroupDisplayName( group ) );
                    }
                }
                values.addValue( entry.getValue() );
            }

            // limit1 is the top-N setting added by appendLimitNOptions; when it is absent, every
            // resource is sent.
            Integer optionLimit1 = (Integer)settings.get( "limit1" );
            if( optionLimit1 != null )
            {
                BiFunction<List<Number>, Integer, Number> function = null;
                // With limit1_addother set, the function passed on averages the numbers it is
                // given; otherwise null is passed and no combining function is supplied.
                if( Boolean.TRUE.equals( settings.get( "limit1_addother" ) ) )
                {
                    function = ( data, index ) -> data.stream()
                                                      .mapToDouble( Number::doubleValue )
                                                      .average()
                                                      .getAsDouble();
                }
                WidgetsUtils.reduceDataSetsToTop( optionLimit1.intValue(), values, function );
            }

            AverageRatingPerResourceWidget.this.sendValues( clientKey, () -> values, settings );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Map<GUID, Double> searchResultToValue(Set<Integer> tickets, @Nonnull Map<String, Object> settings )
        {
            // Only known fields of rating type with a search tag are counted; any other key yields
            // an empty map, which onDataChanged turns into the row label with no values.
            String fieldKey = (String)settings.get( OPTION_FIELD );
            TicketField<?> field = Tickets.getFieldByKey( fieldKey );
            if( field == null || field.getSearchTag() == null || !( field.getFieldType() instanceof FieldTypeRating ) )
            {
                return Map.of();
            }
            Map<GUID, Double> result = new HashMap<>();
            Map<Integer, Integer> ticketToRating = new HashMap<>();

            IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
            SearchTag ratingTag = searchEngine.getTag( field.getSearchTag().getTag() );
            if( ratingTag == null )
            {
                return Map.of();
            }
            // Reads the rating index directly instead of loading tickets. Each entry maps one
            // stored rating value to the ids holding it, limited to the matched tickets, and is
            // inverted into ticket id to rating.
            Iterator<Map.Entry<Integer, Set<Integer>>> valueIterator = searchEngine.createEntryIterator( ratingTag, null, i -> tickets.contains( i ) );
            valueIterator.forEachRemaining( e -> {
                for( Integer ticketId : e.getValue() )
                {
                    ticketToRating.put( ticketId, e.getKey() );
                }
            } );

            SearchTag resourceTag = searchEngine.getTag( Tickets.FIELD_RESOURCE_GUID.getSearchTag().getTag() );
            if( resourceTag == null )
            {
                return Map.of();
            }
            // The same index walk over resource GUIDs groups the matched tickets by resource, with
            // the GUID held as a string key.
            Iterator<Map.Entry<String, Set<Integer>>> resourceIterator = searchEngine.createEntryIterator( resourceTag,
                                                                                                           null,
                                                                                                           i -> tickets.contains( i ) );
            resourceIterator.forEachRemaining( e -> {
                GUID ress = GUID.valueOf( e.getKey() );
                // Tickets of a resource with no stored rating add 0 to the sum but still count in
                // the divisor.
                int sum = 0;
                for( Integer ticketId : e.getValue() )
                {
                    sum += ticketToRating.getOrDefault( ticketId, 0 );
                }

                // The mean is halved: ratings 8 and 6 on two tickets give 14 / 2 / 2.0 = 3.5. sum
                // is an int, so each resource's total must fit in an int.
                result.put( ress, ( (double)sum ) / e.getValue().size() / 2.0 );
            } );

            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Set<String> dataRelevantKeys()
        {
            // Adds the rating field key to the keys the superclass returns, so that setting counts
            // among the data-relevant ones.
            Set<String> dataRelevantKeys = super.dataRelevantKeys();
            dataRelevantKeys.add( OPTION_FIELD );
            return dataRelevantKeys;
        }
    };

    /**
     * Create a new instance of AverageRatingPerResourceWidget
     */
    public AverageRatingPerResourceWidget()
    {
        // No message bundle or prefix is passed to the superclass; the labels in this class come
        // from MSG.
        super( "helpdesk.averagerating", null, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon()
    {
        return getClass().getResource( "rating_perresi.svg" );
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
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        delegate.unregister( clientID, definition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UIBuilder getUIBuilder()
    {
        return new TicketFilterUIBuilder( MSG );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        // This group, with an empty key, holds the field selection and the ticket filter options.
        UIGroup group = ui.group( "", MSG.getMsg( "data.options" ) );
        // Only fields whose type is a rating are offered, keyed by field key and shown by label.
        List<@Nonnull SelectOption> availableFields = Tickets.getAllTicketFields()
                                                             .stream()
                                                             .filter( f -> f.getFieldType() instanceof FieldTypeRating )
                                                             .map( f -> new SelectOption( f.getKey(), f.getLabel() ) )
                                                             .collect( Collectors.toList() );
        group.select()
             .options( OPTION_FIELD,
                       MSG.getMsg( "helpdesk.averagerating.field" ),
                       "",
                       availableFields );

        // Rejects the settings while no value for the rating field is present.
        ui.validator( settings -> {
            Object field = settings.get( OPTION_FIELD );
            if( field == null )
            {
                throw new ClientMessageException( MSG.getMsg( "helpdesk.averagerating.field.missing" ) );
            }
        } );

        HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );

        // The limit options go into whichever group is last after the filter options are appended,
        // not necessarily the data options group.
        group = ui.getGroups().get( ui.getGroups().size() - 1 );
        WidgetsUtils.appendLimitNOptions( ui, group );

        // The defaults are a bar chart and the first legend position in POSITIONS.
        ui.defaultValue( "representation", "bar" );
        ui.defaultValue( "legend_position", POSITIONS.get( 0 ) );
    }
}
