/*
 * Describes the process-started series to the task planner and builds ProcessStartedSeries
 * instances from its definitions. Its form has one select field: an empty "any process" entry
 * followed by each process the TicketProcessManager lists, keyed by the process GUID string. The
 * chosen key is stored under PROPERTY_PROCESS_FILTER and read back both by the summary and by the
 * series. The process manager comes from the static tpmInstance when that is set, and otherwise
 * from the plugin manager on each call. The series is offered only to supporters, and it exposes
 * the helpdesk placeholder keys.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.processstarted;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * the factory of the processstarted series
 */
public class ProcessStartedSeriesFactory extends SeriesFactory<ProcessStartedSeries>
{
    /**
     * the id of the extension
     */
    public static final String EXTENSION_NAME = "series.helpdesk.process-started";

    /**
     * The name of the field to select a process as property in the taskseries definition
     */
    public static final String PROPERTY_PROCESS_FILTER = "processFilter";

    /**
     * When this is non-null it replaces the plugin manager lookup in getTPMInstance. It is
     * package-private and static, so setting it affects every factory.
     */
    static TicketProcessManager tpmInstance;

    private static TicketProcessManager getTPMInstance()
    {
        if( tpmInstance != null )
        {
            return tpmInstance;
        }
        return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
    }

    public ProcessStartedSeriesFactory()
    {
        super( EXTENSION_NAME );
    }

    @Override
    public SeriesInfo getInformation( @Nullable GUID taskID )
    {
        ArrayList<Field> fields = new ArrayList<>();
        createProcessSelectField( fields );

        URL iconURL =
                getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/ticketprocesstrigger_32.png" );
        return new SeriesInfo( getExtensionName(),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeries.name" ),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeries.description" ), iconURL,
                               "taskplanner.series.process-started", fields );
    }

    /**
     * create a selection field for all processes
     *
     * @param fields the definition fields list to add the selection field
     */
    public static void createProcessSelectField( ArrayList<Field> fields )
    {
        ArrayList<LocalizedKey> values = new ArrayList<>();
        // The empty key means no filter. ProcessStartedSeries turns a blank filter into a null
        // process id, which lets tickets of any process through.
        values.add( new LocalizedKey( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.any" ) ) );
        TicketProcessManager ticketProcessManager = getTPMInstance();
        List<TicketProcess> processes = ticketProcessManager.getProcesses();
        // Keys are GUID strings, so GUID.valueOf in the summary and in the series can parse them
        // back.
        processes.forEach( p -> values.add( new LocalizedKey( p.getId().toString(), p.getName() ) ) );
        SelectField selectField =
                                new SelectField( PROPERTY_PROCESS_FILTER,
                                                 HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter" ),
                                                 values );
        selectField.setValue( "" );
        fields.add( selectField );
    }

    @Override
    public void validate( @Nonnull SeriesDefinition definition, GUID guid ) throws ValidationException
    {
        if( hasTriggerPlaceholders( definition ) )
            return;
    }

    @Override
    public SummaryInfo getSummary( @Nonnull SeriesDefinition definition )
    {
        // Definitions containing trigger placeholders get the inherited placeholder summary
        // instead of the process filter text.
        if( hasTriggerPlaceholders( definition ) )
            return getTriggerPlaceholderSummary( definition );

        List<SummaryEntry> summary = new ArrayList<>();
        String id = definition.getProperties().get( PROPERTY_PROCESS_FILTER );
        TicketProcessManager ticketProcessManager = getTPMInstance();
        // an empty filter selects any process
        TicketProcess process = id == null || id.isBlank() ? null : ticketProcessManager.getProcess( GUID.valueOf( id ) );
        // An unknown id, a blank filter or a process with a blank name all fall back to the
        // unfiltered label. Otherwise the process name is inserted into the filtered label.
        String s = process == null ? null : process.getName();
        if( s == null || s.trim().isEmpty() )
        {
            summary.add( new SummaryEntry( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeriesSummaryInfoLabel" ) ) );
        }
        else
        {
            summary.add( new SummaryEntry( "",
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedSeriesSummaryInfoLabel.filtered", s ) ) );
        }
        return new SummaryInfo( summary );
    }

    @Override
    protected ProcessStartedSeries createInstanceFrom( @Nonnull SeriesDefinition definition, GUID guid )
    {
        return new ProcessStartedSeries( guid, definition );
    }

    @Override
    public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition definition )
    {
        // A new set is built on each call from the helpdesk placeholder keys, whatever the
        // definition holds.
        return new HashSet<String>( HDPlaceholders.getHDPlaceholderKeys() );
    }

    @Override
    public boolean isAvailable()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // With no current user account the series is unavailable, and with an account only
        // supporters may use it.
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }
}
