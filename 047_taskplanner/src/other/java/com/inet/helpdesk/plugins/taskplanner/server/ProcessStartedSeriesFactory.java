/*
 * Describes a task planner series that reacts to processes being started, and builds the
 * configuration UI for choosing which process to filter on. getInformation builds a select field
 * listing the names of all valid processes plus an empty "any" entry, and
 * ProcessStartedTriggerFactory builds the same field through the shared static
 * createProcessSelectField. The chosen name is stored under PROPERTY_PROCESS_FILTER. getSummary
 * reads it back to describe the series, and createInstanceFrom hands the whole definition to
 * ProcessStartedSeries. The factory is offered only to users holding the configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link ProcessStartedSeries}.
 *
 */
public class ProcessStartedSeriesFactory extends SeriesFactory<ProcessStartedSeries>
{

    /**
     * The extension name.
     */
    public static final String EXTENSION_NAME = "series.helpdesk.process-started";

    /**
     * Name of the property that stores the process filter.
     */
    public static final String PROPERTY_PROCESS_FILTER = "processFilter";

    /**
     * Create a new {@link ProcessStartedSeriesFactory}
     *
     * @param extensionName the extensionName
     */
    public ProcessStartedSeriesFactory( String extensionName )
    {
        super( extensionName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation( @Nullable GUID taskID )
    {
        // The field list is filled in place by createProcessSelectField and then passed to the
        // SeriesInfo.
        ArrayList<Field> fields = new ArrayList<>();
        createProcessSelectField( fields );

        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/process_started_32.png" );

        return new SeriesInfo( getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeries.name" ), //$NON-NLS-1$
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeries.description" ), //$NON-NLS-1$
                iconURL, "taskplanner.series.process-started", fields ); //$NON-NLS-1$
    }

    /**
     * Appends one select field to the given list, which stays owned by the caller. The method is
     * also used by the process-started trigger factory, so the series and the trigger show
     * identical choices.
     */
    static void createProcessSelectField( ArrayList<Field> fields )
    {
        ArrayList<LocalizedKey> values = new ArrayList<>();
        // The empty key stands for any process. It is listed first and is also the default value
        // set below, so a new series starts unfiltered.
        values.add( new LocalizedKey( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.any" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

        DBAccessor singleInstance = (DBAccessor)ServerPluginManager.getInstance().getSingleInstance( DBAccessor.class );
        try
        {
            ProcessDataVO[] allProcesses = singleInstance.getAllProcesses();
            // Processes that report themselves invalid are left out. For the rest, the key and
            // label are both the process name, so the stored filter is the plain name that
            // ProcessStartedTrigger later compares with equals.
            Arrays.asList( allProcesses ).stream().forEach( process -> {
                if( process.isValid() )
                {
                    values.add( new LocalizedKey( process.getName(), process.getName() ) );
                }
            } );
        }
        catch( IOException e )
        {
            // A failed process lookup is only logged, so the field is still added, offering just
            // the any entry.
            HDLogger.error( e );
        }

        SelectField selectField = new SelectField( PROPERTY_PROCESS_FILTER,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter" ), values ); //$NON-NLS-1$
        selectField.setValue( "" ); //$NON-NLS-1$
        fields.add( selectField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull SeriesDefinition seriesDefinition, GUID taskID ) throws ValidationException
    {
        // nothing to validate
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull SeriesDefinition seriesDefinition )
    {
        List<SummaryEntry> summary = new ArrayList<>();

        String statusFilter = seriesDefinition.getProperties().get( PROPERTY_PROCESS_FILTER );
        // A missing or blank filter, for example "  ", gets the unfiltered label. Any other value
        // is inserted as the argument of the filtered message.
        if( statusFilter == null || statusFilter.trim().isEmpty() )
        {
            summary.add( new SummaryEntry( "",
                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeriesSummaryInfoLabel" ) ) );
        }
        else
        {
            summary.add( new SummaryEntry( "",
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeriesSummaryInfoLabel.filtered",
                                    statusFilter ) ) );
        }
        return new SummaryInfo( summary );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProcessStartedSeries createInstanceFrom( @Nonnull SeriesDefinition seriesDefinition, GUID taskID )
    {
        return new ProcessStartedSeries( taskID, seriesDefinition );
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition seriesDefinition )
    {
        // Each row of this series is declared to carry only the ticket-id key defined by
        // TicketCreatedSeries.
        return Collections.singleton( TicketCreatedSeries.PROPERTY_TICKETID );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

}
