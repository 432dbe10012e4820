/*
 * Factory for TicketCreatedSeries. getInformation builds the settings fields: an only-my-resources
 * checkbox plus category, classification and ITIL filter fields from the registered
 * FilterableFieldListGenerator. It also stores the generator's key lists and localized filter type
 * names in instance fields. getSummary reads those fields to turn stored IDs into labels and calls
 * getInformation first when the current language is not cached yet. createInstanceFrom hands the
 * definition to the series, which applies the filter. Output is the ticket ID key, and the series
 * is offered only to users with the configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A series to configure a run of a task if a ticket is created.
 */
public class TicketCreatedSeriesFactory extends SeriesFactory<TicketCreatedSeries> {

    /**
     * These lists are empty until getInformation runs; each call replaces them with the
     * generator's current data, which getSummary then searches.
     */
    private List<DataEntry> categoryKeys = new ArrayList<>();
    private List<DataEntry> itilKeys = new ArrayList<>();
    private List<DataEntry> classificationKeys = new ArrayList<>();
    /**
     * Keyed by language tag, each value holding the localized names of the filter types.
     */
    private Map<String, ArrayList<LocalizedKey>> filterTypeValues = new HashMap<>();

    /**
     * The series extension name
     */
    public static final String EXTENSION_NAME = "series.helpdesk.ticketcreated";

    /**
     * @param extensionName the extension name
     */
    public TicketCreatedSeriesFactory(String extensionName) {
        super(extensionName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(@Nullable GUID guid) {
        ArrayList<Field> fields = new ArrayList<>();
        // The field name matches TicketCreatedSeries.PROPERTY_ONLY_MY_RESOURCES, so getSummary and
        // createInstanceFrom read the checkbox value back under that key.
        fields.add(new BooleanField( "onlymyresources", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.onlymyresources" )));
        // add fields to filter on category,itil and classification
        Set<String> list = new HashSet<>(Arrays.asList( new String[] {
                TicketCreatedSeries.PROPERTY_FILTER_TYPE_CATEGORY,
                TicketCreatedSeries.PROPERTY_FILTER_TYPE_CLASSIFICATION,
                TicketCreatedSeries.PROPERTY_FILTER_TYPE_ITIL
        } ));
        FilterableFieldListGenerator generator = getFieldListGenerator();
        // Generating the fields also fills the generator's key lists and type names, which are
        // read right after this call.
        List<Field> filterableFields = generator.generateFilterableFieldList( list );
        categoryKeys = generator.getCategoryKeys();
        itilKeys = generator.getItilKeys();
        classificationKeys = generator.getClassificationKeys();
        filterTypeValues = generator.getFilterTypeValuesMap();

        fields.addAll( filterableFields );
        URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/allnewtickets_32.png");
        return new SeriesInfo(getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.name" ), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.description" ), iconURL, "taskplanner.series.ticket-created", fields);
    }

    protected FilterableFieldListGenerator getFieldListGenerator() {
        // The registered TaskFieldListGenerator is cast to FilterableFieldListGenerator, so an
        // instance of another type causes a ClassCastException here.
        return (FilterableFieldListGenerator) ServerPluginManager.getInstance().getSingleInstance( TaskFieldListGenerator.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(@Nonnull SeriesDefinition definition, GUID guid ) throws ValidationException {
        // nothing to check
    }

    private String currentLanguage() {
        // Gives a tag such as "en-US", used as the key into filterTypeValues.
        return ClientLocale.getThreadLocale().toLanguageTag();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(@Nonnull SeriesDefinition definition)
    {
        List<SummaryEntry> summary = new ArrayList<>();
        // Boolean.valueOf gives true only for "true" in any case; a missing property gives false.
        boolean onlymyresources = Boolean.valueOf( definition.getProperty( TicketCreatedSeries.PROPERTY_ONLY_MY_RESOURCES ) );

        String key = onlymyresources ? "TicketCreatedSeries.foreachticketinmyresources" : "TicketCreatedSeries.foreachticket";
        String typeKey = definition.getProperty("FilterType");
        // With no filter the summary is just the base sentence followed by "...".
        if( typeKey == null || TicketCreatedSeries.PROPERTY_FILTER_TYPE_NONE.equals( typeKey )) {
            summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg(key) + "..."));
            return new SummaryInfo(summary);
        }
        if( !filterTypeValues.containsKey( currentLanguage() ) ) {
            // getInformation(null) rebuilds all cached lists, so the category, ITIL and
            // classification labels also come from this rebuild.
            getInformation( null );
        }
        // Looks up the display name of the chosen filter type; an unknown type or missing language
        // gives an empty string.
        String typeString = filterTypeValues.getOrDefault(currentLanguage(), new ArrayList<>()).stream().filter(k -> k.getKey().equals(typeKey)).findFirst().map(LocalizedKey::getDisplayName).orElse("");
        String filterValueString;
        // The stored ID is matched against each entry's value and replaced by its label; an ID
        // with no match, or a missing property, gives an empty string.
        switch (typeKey) { // category, itil, classification
            case TicketCreatedSeries.PROPERTY_FILTER_TYPE_CATEGORY:
                String catId = definition.getProperty(TicketCreatedSeries.PROPERTY_CATEGORY);
                filterValueString = categoryKeys.stream().filter( k -> k.getValue().equals( catId )).findFirst().map( DataEntry::getLabel).orElse( "" );
                break;
            case TicketCreatedSeries.PROPERTY_FILTER_TYPE_CLASSIFICATION:
                String classId = definition.getProperty(TicketCreatedSeries.PROPERTY_CLASSIFICATION);
                filterValueString = classificationKeys.stream().filter( k -> k.getValue().equals( classId )).findFirst().map( DataEntry::getLabel).orElse( "" );
                break;
            case TicketCreatedSeries.PROPERTY_FILTER_TYPE_ITIL:
                String itilId = definition.getProperty(TicketCreatedSeries.PROPERTY_ITIL);
                filterValueString = itilKeys.stream().filter( k -> k.getValue().equals( itilId )).findFirst().map( DataEntry::getLabel).orElse( "" );
                break;
            default:
                filterValueString = "";
        }
        String subcatString = "";
        String includeSub = definition.getProperty("IncludeSubcategories");
        // The subcategory hint is added only for a category filter with IncludeSubcategories set
        // to true and a category other than "0".
        if (TicketCreatedSeries.PROPERTY_FILTER_TYPE_CATEGORY.equals(typeKey) && includeSub != null && Boolean.valueOf(includeSub) && !"0".equals(definition.getProperty("Category"))) {
            subcatString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeriesSummaryInfoLabelOrSub");
        }
        // The base sentence is followed by one formatted label that takes the type name, the
        // filter value and the optional subcategory hint.
        summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg(key) + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketCreatedSeriesSummaryInfoLabel", typeString, filterValueString, subcatString)));
        return new SummaryInfo(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketCreatedSeries createInstanceFrom(@Nonnull SeriesDefinition definition, GUID guid ) {
        // The task GUID lets the series keep per-task progress; the remaining settings are read
        // from the definition by the series constructor.
        return new TicketCreatedSeries( guid, Boolean.valueOf( definition.getProperty( TicketCreatedSeries.PROPERTY_ONLY_MY_RESOURCES ) ), definition );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public Set<String> getKeys(@Nonnull SeriesDefinition definition) {
        Set<String> result = new HashSet<>();
        // Each row the series produces carries just this ticket ID key.
        result.add(TicketCreatedSeries.PROPERTY_TICKETID);
        return result;
    }

    protected ServerValuesConnector getServerValuesConnector() {
        return (ServerValuesConnector) ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
    }

    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }
}
