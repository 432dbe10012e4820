/*
 * Describes a task planner series that yields tickets whose bundle has a chosen status, and builds
 * that series from a saved definition. getInformation and the static createStatusSelectField offer
 * the status values from the server values connector as a select field stored under
 * PROPERTY_STATUS_FILTER. validate requires that property to be a non-empty integer, getSummary
 * turns it back into a status display name, and createInstanceFrom parses it into the
 * TicketsWithStatusSeries that runs the query. getKeys announces the single ticket id key each row
 * of that series carries, and isAvailable limits the series to users with configuration
 * permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import static com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.general.ContextType;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketsWithStatusSeriesFactory extends SeriesFactory<TicketsWithStatusSeries>
{

    public static final String EXTENSION_NAME = "series.helpdesk.tickets-with-status";

    /**
     * Property key read by validate, getSummary and createInstanceFrom; it is also the name of the
     * select field, so the chosen value is stored under it.
     */
    public static final String PROPERTY_STATUS_FILTER = "statusFilter";

    /**
     * Creates a new factory with the given extension name
     * 
     * @param extensionName the extension name
     */
    public TicketsWithStatusSeriesFactory(String extensionName)
    {
        super(extensionName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(@Nullable GUID guid)
    {
        ArrayList<Field> fields = new ArrayList<Field>();
        // The field list is filled in place by the static helper rather than returned.
        createStatusSelectField(fields);

        URL iconURL = getClass().getResource(
                "/com/inet/helpdesk/plugins/taskplanner/structure/status_change_32.png");
        // The icon URL is null if the resource is missing from the classpath; SeriesInfo receives
        // it as it is.
        return new SeriesInfo(getExtensionName(), //
                MSG.getMsg("TicketsWithStatusSeries.name"), //
                MSG.getMsg("TicketsWithStatusSeries.description"), //
                iconURL, //
                "taskplanner.series.tickets-with-status", //
                fields);
    }

    /**
     * Appends one select field whose options are the status entries and whose preselected value is
     * "0"; it is package visible and static so other classes in this package can build the same
     * field.
     */
    static void createStatusSelectField(ArrayList<Field> fields)
    {
        ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
        ArrayList<LocalizedKey> values = new ArrayList<LocalizedKey>();
        try
        {
            // If getData throws, the values list stays empty and the select field is still added,
            // just without options.
            final ArrayList<Entry> statusValues = svc.getData(ContextType.supporter, 0, false);
            // Each entry becomes an option keyed by its id as text, e.g. id 5 gives key "5"
            // labelled with the entry's display name.
            statusValues.stream().map(entry -> new LocalizedKey("" + entry.getId(), entry.getDisplayName())).forEach(
                    values::add);
        }
        catch (ServerDataException e)
        {
            HDLogger.error(e);
        }

        SelectField selectField = new SelectField(PROPERTY_STATUS_FILTER, MSG.getMsg("StatusFilter"), values);
        selectField.setValue("0");
        fields.add(selectField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(@Nonnull SeriesDefinition definition, GUID guid) throws ValidationException
    {
        Map<String, String> props = definition.getProperties();

        String statusFilter = props.get(PROPERTY_STATUS_FILTER);
        // A missing and an empty value are rejected with the same message.
        if (statusFilter == null || statusFilter.isEmpty())
        {
            throw new ValidationException(MSG.getMsg("ErrorNoTicketEmpty"));
        }
        // check if statusFilter is an Number
        try
        {
            // The parsed value is discarded; only the NumberFormatException matters, so "12"
            // passes and "12a" is rejected with the value in the message.
            Integer.valueOf(statusFilter);
        }
        catch (NumberFormatException exc)
        {
            throw new ValidationException(MSG.getMsg("NotNumber", statusFilter));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(@Nonnull SeriesDefinition definition)
    {
        List<SummaryEntry> summary = new ArrayList<SummaryEntry>();

        String statusFilterValue = definition.getProperties().get(PROPERTY_STATUS_FILTER);
        // Integer.valueOf throws NumberFormatException for a missing or non-numeric value;
        // validate rejects such values.
        int status = Integer.valueOf(statusFilterValue);
        ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
        String statusString = null;
        try
        {
            final ArrayList<Entry> statuses = svc.getData(ContextType.supporter, 0, false);
            // Takes the first status whose id equals the stored value; with no match the result is
            // null.
            statusString = statuses.stream() //
                    .filter(entry -> entry.getId() == status) //
                    .map(entry -> entry.getDisplayName()) //
                    .findFirst().orElse(null);
        }
        catch (ServerDataException e)
        {
            HDLogger.error(e);
        }
        // Covers both a status id that no longer exists and a failed lookup, so the summary always
        // has a text.
        if (statusString == null)
        {
            statusString = MSG.getMsg("CategoryNoLonger");
        }
        summary.add(new SummaryEntry( //
                MSG.getMsg("TicketsWithStatusSeries.summary.label"), //
                MSG.getMsg("TicketsWithStatusSeries.summary.desc.filtered", statusString)));
        return new SummaryInfo(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketsWithStatusSeries createInstanceFrom(@Nonnull SeriesDefinition definition, GUID guid)
    {

        // A missing property becomes "", which Integer.valueOf rejects; the error is logged and
        // the series is built with a null filter.
        String statusFilterString = definition.getProperties().getOrDefault(PROPERTY_STATUS_FILTER, "");
        Integer statusFilter = null;
        try
        {
            statusFilter = Integer.valueOf(statusFilterString);
        }
        catch (NumberFormatException exc)
        {
            HDLogger.error(exc);
        }

        return new TicketsWithStatusSeries(statusFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Set<String> getKeys(@Nonnull SeriesDefinition definition)
    {
        // Matches what TicketsWithStatusSeries puts into each row: only the ticket id under
        // TicketCreatedSeries.PROPERTY_TICKETID.
        return Collections.singleton(TicketCreatedSeries.PROPERTY_TICKETID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

}
