/*
 * Defines a task planner trigger type that is configured by a ticket-count threshold and optional
 * ticket filters. getInformation builds the form: a select field of fixed counts, followed by
 * filter fields from a FilterableFieldListGenerator. getSummary turns a saved definition's
 * properties back into one summary line, and createInstanceFrom passes them on to a
 * TooManyTicketsTrigger. The generator field is shared by both methods; getSummary fetches the
 * generator itself when getInformation has not yet run on this instance. The type is offered only
 * when the configuration permission check passes.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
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
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class of this TooManyTicketsTrigger plugin.
 */
public class TooManyTicketsTriggerFactory extends TriggerFactory<Trigger>
{

    /**
     * the name of this factories extension
     */
    public final static String EXTENSION_NAME = "taskplanner.helpdesk.toomanytickets";

    /**
     * the defined property for one value of the factory
     */
    public final static String PROPERTY_HOW_MANY = "toomanytickets.howmany";

    /**
     * Kept here so that getInformation can pass the name to TriggerInfo.
     */
    private String extensionName;

    /**
     * Assigned on each getInformation call, or by getSummary while still unset, and read by
     * getSummary for the filter type and filter value texts.
     */
    private FilterableFieldListGenerator generator;

    /**
     * Create a new Factory instance class for general trigger definitions.
     *
     * @param extensionName The extension name of the factory
     */
    public TooManyTicketsTriggerFactory( String extensionName )
    {
        super( extensionName );
        this.extensionName = extensionName;
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID current )
    {
        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTicketsCategory" );
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTicketsCategoryDesc" );
        // Class.getResource returns null when the image is not on the classpath, so TriggerInfo
        // then gets no icon.
        URL icon = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/high_workload_32.png" );
        String key = "taskplanner.trigger.high-workload";

        List<Field> fields = new ArrayList<>();

        // Each option key is the count as a decimal string and is stored under PROPERTY_HOW_MANY.
        // getSummary rebuilds the message key as "TooManyTickets_" plus that value, so every new
        // option needs a matching "TooManyTickets_<n>" message.
        ArrayList<LocalizedKey> optionsTicketCount = new ArrayList<>();
        optionsTicketCount.add( new LocalizedKey( "5",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_5" ) ) );
        optionsTicketCount.add( new LocalizedKey( "10",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_10" ) ) );
        optionsTicketCount.add( new LocalizedKey( "15",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_15" ) ) );
        optionsTicketCount.add( new LocalizedKey( "20",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_20" ) ) );
        optionsTicketCount.add( new LocalizedKey( "25",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_25" ) ) );
        optionsTicketCount.add( new LocalizedKey( "50",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_50" ) ) );
        optionsTicketCount.add( new LocalizedKey( "100",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_100" ) ) );
        optionsTicketCount.add( new LocalizedKey( "200",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_200" ) ) );
        optionsTicketCount.add( new LocalizedKey( "300",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_300" ) ) );
        optionsTicketCount.add( new LocalizedKey( "500",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_500" ) ) );
        optionsTicketCount.add( new LocalizedKey( "1000",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_1000" ) ) );

        SelectField ticketCount = new SelectField( PROPERTY_HOW_MANY,
                                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets.TriggerIf" ),
                                                   optionsTicketCount );
        // The default must equal one of the option keys above for the select field to show it as
        // chosen.
        ticketCount.setValue( "10" );
        fields.add( ticketCount );

        // This replaces the shared generator on every call, and getSummary reuses whichever
        // instance was stored last.
        generator = getFieldListGenerator();
        // Only these three filter types are requested from the generator, which builds the
        // matching fields for them.
        Set<String> relevantFilterTypes = new HashSet<>( Arrays.asList( "FilterTypeResource",
                                                                        "FilterTypeCategory",
                                                                        "FilterTypeITIL" ) );
        List<Field> filterableFields = generator.generateFilterableFieldList( relevantFilterTypes );
        fields.addAll( filterableFields );

        // The field order is the count selector first, then the filter fields in the order the
        // generator returned them.
        return new TriggerInfo( extensionName, name, description, icon, key, fields );
    }

    /**
     * Returns the {@link FilterableFieldListGenerator} used to create the filterable fields and the filter summary.
     * Subclasses can override this to provide another generator.
     *
     * @return the 'generator' instance
     */
    protected FilterableFieldListGenerator getFieldListGenerator()
    {
        // retrieve the server single instance and cast it
        FilterableFieldListGenerator generator = (FilterableFieldListGenerator)ServerPluginManager.getInstance()
                                                                                                  .getSingleInstance( TaskFieldListGenerator.class );
        // The cast above throws ClassCastException if the registered TaskFieldListGenerator is not
        // a FilterableFieldListGenerator.
        return generator;
    }

    @Override
    public void validate( @Nonnull TriggerDefinition item, GUID defaultValue )
        throws ValidationException
    {
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition triggerDefinition )
    {
        ArrayList<SummaryEntry> entries = new ArrayList<>();
        // Either property may be absent. A missing FilterType is handled like "FilterTypeNone",
        // and a missing count gives an empty trigger text.
        String filterType = triggerDefinition.getProperty( "FilterType" );
        String howMany = triggerDefinition.getProperty( PROPERTY_HOW_MANY );
        // Example: howMany "25" looks up the text of "TooManyTickets_25" and inserts it into the
        // "TooManyTickets.summary.desc" message.
        String summaryLineTriggerIf = howMany == null ? ""
                        : HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets.summary.desc",
                                                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets_"
                                                                                                                  + howMany ) );
        // With no filter, the summary is the count line under an empty label, and the generator is
        // not needed.
        if ( "FilterTypeNone".equals( filterType ) || filterType == null )
        {
            entries.add( new SummaryEntry( "", summaryLineTriggerIf ) );

            return new JobSummaryInfo( entries, new ArrayList<>() );
        }
        // getSummary can be called on an instance whose getInformation never ran, so the generator
        // is fetched lazily here.
        if ( generator == null )
        {
            generator = getFieldListGenerator();
        }
        String filterTypeString = generator.getFilterTypeString( triggerDefinition );
        String filterTypeValueString = generator.getValueString( triggerDefinition );
        String filterSubcategoryOrLabelString = "";
        String includeSubcategories = triggerDefinition.getProperty( "IncludeSubcategories" );
        // The subcategory note applies only to category filters whose IncludeSubcategories value
        // parses as true; Boolean.valueOf accepts only "true", in any letter case.
        if ( "FilterTypeCategory".equals( filterType ) && includeSubcategories != null
             && Boolean.valueOf( includeSubcategories ) )
        {
            String category = triggerDefinition.getProperty( "Category" );
            // Only the exact string "0" suppresses the note, so a definition with no Category
            // property still gets it.
            if ( !"0".equals( category ) )
            {
                filterSubcategoryOrLabelString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets.summary.labelOrSub" );
            }
        }

        // The message takes three arguments: the filter type text, the filter value text, and
        // either the subcategory note or an empty string.
        String firstSummaryLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TooManyTickets.summary.label",
                                                                               filterTypeString,
                                                                               filterTypeValueString,
                                                                               filterSubcategoryOrLabelString );

        entries.add( new SummaryEntry( firstSummaryLabel, summaryLineTriggerIf ) );

        return new JobSummaryInfo( entries, new ArrayList<>() );
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition triggerDefinition )
    {
        return super.getNextExecutionTimes( triggerDefinition );
    }

    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition item, @Nullable GUID defaultValue )
    {
        // The definition's uid and its full property map are handed over, so the trigger reads the
        // count and the filter settings from those properties.
        return new TooManyTicketsTrigger( defaultValue, item.getUid(), item.getProperties() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // The trigger type is listed only when the check for Permission.CONFIGURATION passes.
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }
}
