/*
 * Turns a series definition's properties into a TicketsWithStatusSeries and supplies the editor
 * fields, validation, summary and value updates for it. The chosen statuses are stored under
 * PROPERTY_STATUS_FILTER as status labels joined by ";", and PROPERTY_SPECIFIC_STATUSES switches
 * between those statuses and all tickets. validate and createInstanceFrom both resolve the labels
 * against getStatusKeys(), so the two stay consistent only while that list keeps the same labels.
 * Definitions with trigger placeholders bypass validation, the normal summary and value updates.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectInputFieldMulti;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The TicketsWithStatus SeriesFactory. This handles only the current status,
 * not the history of ticket statuses.
 * 
 */
public class TicketsWithStatusSeriesFactory extends SeriesFactory<TicketsWithStatusSeries>
{
    /**
     * Assigned in getInformation. validate and getSummary build their own instance.
     */
    private FilterFieldValues fieldValues;

    /**
     * The extension name that identifies this type of series.
     */
    public static final String EXTENSION_NAME = "series.helpdesk.tickets-with-status";

    /**
     * Property to specify the status the tasks should be executed for. Values are labels from
     * {@link FilterableFieldListGenerator#getStatusKeys()}
     */
    public static final String PROPERTY_STATUS_FILTER = "statusFilter";

    /**
     * Property to specify if only specific statuses are included; "false" includes all statuses
     */
    public static final String PROPERTY_SPECIFIC_STATUSES = "specificStatuses";

    /**
     * Instantiate factory.
     */
    public TicketsWithStatusSeriesFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * Returns the generator for the filterable fields.
     * 
     * @return the field list generator
     */
    public FilterableFieldListGenerator getFieldListGenerator()
    {
        return FilterableFieldListGenerator.getInstance();
    }

    @Override
    public SeriesInfo getInformation( @Nullable GUID guid )
    {
        // fieldValues is replaced on every call. After the insertions below the order is: the
        // specific-statuses switch, the warning, the status select, then the filter fields. The
        // status select is added at 0, then the switch is added at 0 ahead of it, and the warning
        // is added at 1 between them.
        fieldValues = new FilterFieldValues( getFieldListGenerator() );
        ArrayList<Field> fields = fieldValues.getFilterFieldChooser();

        SelectInputFieldMulti statusFilter = createStatusSelectField( fields,
                                                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StatusFilter" ) );

        var specificStatuses =
            new BooleanField( PROPERTY_SPECIFIC_STATUSES,
                              HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.specificStatuses" ) );
        // Defaulting to "true" matches isSpecificStatuses, which treats every value except "false"
        // as specific mode.
        specificStatuses.setValue( "true" );
        fields.add( 0, specificStatuses );
        var allTicketsWarning =
            new LabelField( "TicketsWithStatusSeries.allTicketsWarning", "",
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.allTicketsWarning" ) );
        fields.add( 1, allTicketsWarning );

        // The two conditions are opposites, so the editor shows either the status select or the
        // all-tickets warning, never both.
        List<FieldCondition> showStatusFilter = new ArrayList<>();
        showStatusFilter.add( FieldCondition.visible( specificStatuses, FieldCondition.OP.equals, "true" ) );
        List<FieldCondition> showWarning = new ArrayList<>();
        showWarning.add( FieldCondition.visible( specificStatuses, FieldCondition.OP.equals, "false" ) );
        statusFilter.setConditions( showStatusFilter );
        allTicketsWarning.setConditions( showWarning );

        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/status_change_32.png" );

        return new SeriesInfo( getExtensionName(),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.name" ),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.description" ),
                               iconURL, "taskplanner.series.tickets-with-status", fields );
    }

    /**
     * Create a SelectInputFieldMulti for statuses that is added to the given list
     * and setup to show all available statuses.
     * 
     * @param fields
     * @param label
     * @return statusFilter
     */
    public static SelectInputFieldMulti createStatusSelectField( ArrayList<Field> fields, String label )
    {
        // Starts with an empty selection and is inserted at index 0 so that it precedes any fields
        // already in the list; getInformation depends on this for its field order.
        final SelectInputFieldMulti statusFilter =
            new SelectInputFieldMulti( PROPERTY_STATUS_FILTER, label, 0 );
        statusFilter.setValue( "" );
        fields.add( 0, statusFilter );
        return statusFilter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull SeriesDefinition seriesDefinition, GUID task ) throws ValidationException
    {
        // Placeholder definitions skip every check here, including the filter-field validation at
        // the end.
        if( hasTriggerPlaceholders( seriesDefinition ) )
        {
            return;
        }

        List<String> values;
        Map<String, String> props = seriesDefinition.getProperties();

        // When specific mode is off, the status property is not inspected at all and only the
        // filter fields are validated.
        if( isSpecificStatuses( props ) )
        {
            String statusFilters = props.get( PROPERTY_STATUS_FILTER );

            // Specific mode with a missing or empty selection is rejected rather than treated as
            // "all statuses".
            if( statusFilters == null || statusFilters.isEmpty() )
            {
                throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoStatusEmpty" ) );
            }

            // The legacy value "0" is accepted without a label check.
            if( !"0".equals( statusFilters ) ) // "0" means "none" (for backward compatibility)
            {
                // For example, "Open;Closed" yields two labels, and each must equal the label of
                // some entry in getStatusKeys(). The first label that does not match raises the
                // exception, with that label passed into the message.
                String[] statusArray = statusFilters.split( ";" );

                // Ensure that all statuses are known status labels
                values = Arrays.asList( statusArray );
                FilterableFieldListGenerator generator = getFieldListGenerator();
                List<DataEntry> statusKeys = generator.getStatusKeys();
                List<String> list = statusKeys.stream().map( e -> e.getLabel() ).collect( Collectors.toList() );
                for( String statusLabel : values )
                {
                    if( !list.contains( statusLabel ) )
                    {
                        throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NotNumber",
                                                                                                   statusLabel ) );
                    }
                }
            }
        }

        // A new FilterFieldValues is built here instead of reusing the field, so validation works
        // even if getInformation was never called on this factory.
        new FilterFieldValues( getFieldListGenerator() ).validate( seriesDefinition, task );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull SeriesDefinition seriesDefinition )
    {
        if( hasTriggerPlaceholders( seriesDefinition ) )
        {
            return getTriggerPlaceholderSummary( seriesDefinition );
        }

        String descKey = "TicketCreatedSeriesSummaryInfoLabel";

        String key;
        if( isSpecificStatuses( seriesDefinition.getProperties() ) )
        {
            // title using status name
            String s = seriesDefinition.getProperties().get( PROPERTY_STATUS_FILTER );
            // For the legacy value "0" the summary shows the first status label, which requires
            // getStatusKeys() to return at least one entry.
            if( "0".equals( s ) ) // "0" means "none" (for backward compatibility)
            {
                // no status was saved => determine first user selectable status
                FilterableFieldListGenerator generator = getFieldListGenerator();
                List<DataEntry> statusKeys = generator.getStatusKeys();
                s = statusKeys.get( 0 ).getLabel();
            }
            String statusString = s;
            // This is null when specific mode is on but no status property was saved.
            if( statusString == null )
            {
                // The status is not assigned any longer.
                // Using dedicated text that will not change the summary unintentionly
                statusString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
            }

            // This message is passed to FilterFieldValues.getSummary as the key argument, while
            // descKey supplies the fixed summary label key.
            key = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.summary.desc.filtered",
                                                              statusString );
        }
        else
        {
            key = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketsWithStatusSeries.summary.desc.all" );
        }

        return new FilterFieldValues( getFieldListGenerator() ).getSummary( seriesDefinition, currentLanguage(), key,
                                       "TicketsWithStatusSeries.summary.label",
                                       descKey );
    }

    private String currentLanguage()
    {
        // Returns a BCP 47 tag of the thread's client locale, for example "en-US".
        return ClientLocale.getThreadLocale().toLanguageTag();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketsWithStatusSeries createInstanceFrom( @Nonnull SeriesDefinition seriesDefinition, GUID guid )
    {
        // An empty list makes the series search for tickets with any status, via its StartsWith ""
        // branch.
        if( !isSpecificStatuses( seriesDefinition.getProperties() ) )
        {
            return new TicketsWithStatusSeries( seriesDefinition, guid, Collections.emptyList() );
        }

        String statusFilterDisplayValue = seriesDefinition.getProperties().getOrDefault( PROPERTY_STATUS_FILTER, "" );
        List<Integer> statusFilter = new ArrayList<>();

        // The legacy "0" becomes a filter on status value 0 in the series' IN search condition.
        if( "0".equals( statusFilterDisplayValue ) ) // "0" means "none" (for backward compatibility)
        {
            statusFilter.add( 0 );
        }
        else
        {
            // Each stored label is mapped to its numeric status value through getStatusKeys().
            // Labels with no match are dropped silently, and the result follows the order of
            // getStatusKeys(), not the stored order. If no label matches, the list stays empty and
            // the series then returns tickets of every status. A non-numeric entry value makes
            // Integer.valueOf throw NumberFormatException.
            String[] statusArray = statusFilterDisplayValue.split( ";" );
            List<String> statusDisplayValues = Arrays.asList( statusArray );

            FilterableFieldListGenerator generator = getFieldListGenerator();
            List<Integer> chosenStatusValues =
                generator.getStatusKeys().stream().filter( e -> statusDisplayValues.contains( e.getLabel() ) ).map( e -> Integer.valueOf( e.getValue() ) ).collect( Collectors.toList() );
            statusFilter.addAll( chosenStatusValues );
        }
        return new TicketsWithStatusSeries( seriesDefinition, guid, statusFilter );
    }

    protected TaskPlanner getTaskPlanner()
    {
        return TaskPlanner.getInstance();
    }

    /**
     * Every definition gets the same keys; a new mutable set is returned on each call.
     */
    public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition definition )
    {
        // all users have the same keys available
        return new HashSet<>( HDPlaceholders.getHDPlaceholderKeys() );
    }

    public boolean isAvailable()
    {
        // The series type is offered only to a logged-in supporter; no current user means
        // unavailable.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }

    /**
     * Updates the displayed resource values.
     */
    @Override
    public Map<String, String> updateValues( @Nonnull SeriesDefinition seriesDefinition, GUID task )
    {
        // Placeholder definitions return an empty map and never reach the superclass update.
        if( hasTriggerPlaceholders( seriesDefinition ) )
        {
            return Collections.emptyMap();
        }

        // The resource display value is refreshed first so that super.updateValues works with the
        // current value.
        FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary( seriesDefinition );

        return super.updateValues( seriesDefinition, task );
    }

    private static boolean isSpecificStatuses( Map<String, String> props )
    {
        // A missing property (null) and any text other than "false" in any case select specific
        // mode. For example, null gives true, and "FALSE" gives false, so definitions saved
        // without this property keep using their status filter.
        return !"false".equalsIgnoreCase( props.get( PROPERTY_SPECIFIC_STATUSES ) );
    }
}
