/*
 * Offers a task planner series for tickets that reach or pass their target time. The series has no
 * settings. getInformation supplies an empty field list, an icon and localized texts. validate
 * accepts every definition, and getSummary always returns one fixed localized entry.
 * createInstanceFrom ignores the definition and task ID. getKeys declares the single ticket ID key
 * that each run passes on. The series is offered only to users who hold the configuration
 * permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A series to configure a run of a task if a ticket exceeds/reaches a target time
 */
public class TargetTimePassedSeriesFactory extends SeriesFactory<TargetTimePassedSeries> {
    /**
     * The series extension name
     */
    public static final String EXTENSION_NAME = "series.helpdesk.target-time-passed";

    /**
     * @param extensionName the extension name
     */
    public TargetTimePassedSeriesFactory( String extensionName ) {
        super( extensionName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(@Nullable GUID guid) {
        // The list stays empty, so the configuration dialog shows no options for this series.
        ArrayList<Field> fields = new ArrayList<>();
        // Class.getResource returns null when the icon is not on the classpath, so SeriesInfo may
        // receive a null URL.
        URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/target_time_32.png");
        return new SeriesInfo(getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TargetTimePassedSeries.name"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TargetTimePassedSeries.description"), iconURL, "taskplanner.series.target-time-passed", fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(@Nonnull SeriesDefinition definition, GUID guid) throws ValidationException {
        // Nothing to validate
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(@Nonnull SeriesDefinition definition) {
        // The summary does not depend on the definition: it is always one label/description pair.
        List<SummaryEntry> summary = new ArrayList<>();
        summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TargetTimePassedSeries.SummaryLabel"),
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TargetTimePassedSeries.SummaryDesc")));
        return new SummaryInfo(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TargetTimePassedSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID taskID) {
        // Every call returns a new unconfigured series, because there are no properties to apply.
        return new TargetTimePassedSeries();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public Set<String> getKeys(@Nonnull SeriesDefinition definition) {
        Set<String> result = new HashSet<>();
        // This is the same key string that TicketCreatedSeries uses, so actions can refer to the
        // ticket ID from either series in the same way.
        result.add(TicketCreatedSeries.PROPERTY_TICKETID);
        return result;
    }

    public boolean isAvailable() {
        // The check runs against the current user each time, so availability can differ between
        // sessions.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }
}
