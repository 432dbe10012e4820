/*
 * Provides a task planner trigger for high ticket workload: it offers a threshold choice plus
 * filter fields, validates and summarizes saved definitions, and builds trigger instances from
 * them. getInformation builds the field list and stores its FilterFieldValues in a shared volatile
 * field. validate and getSummary reuse that object, or create one on first use if getInformation
 * has not run. Summary labels come from appending the saved threshold to a message key prefix. The
 * trigger is offered only when the current user is a supporter.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.toomanytickets;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TooManyTicketsTriggerFactory extends TriggerFactory<Trigger>
{

    /**
     * Trigger extensionName
     */
    public final static String EXTENSION_NAME = "taskplanner.helpdesk.toomanytickets";

    /**
     * Property to store the selected value.
     */
    public final static String PROPERTY_HOW_MANY = "toomanytickets.howmany";

    /**
     * Assigned in getInformation, or created on first use by validate or getSummary if
     * getInformation has not run on this instance yet.
     */
    private volatile FilterFieldValues fieldValues;

    /**
     * Constructor
     */
    public TooManyTicketsTriggerFactory()
    {
        // Registers the factory under EXTENSION_NAME, which getInformation later reads back
        // through getExtensionName.
        super(EXTENSION_NAME);
    }

    @Override
    public TriggerInfo getInformation(@Nullable GUID collectionTaskID)
    {
        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTicketsCategory");
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTicketsCategoryDesc");
        URL url = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/high_workload_32.png");
        String helpKey = "taskplanner.trigger.high-workload";
        List<Field> fields = new ArrayList<>();

        // Each key is the threshold as a string, and its label comes from the message
        // "TooManyTickets_" plus that key; getSummary depends on this naming to find the label
        // again.
        ArrayList<LocalizedKey> values = new ArrayList<>();
        values.add(new LocalizedKey("5", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_5")));
        values.add(new LocalizedKey("10", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_10")));
        values.add(new LocalizedKey("15", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_15")));
        values.add(new LocalizedKey("20", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_20")));
        values.add(new LocalizedKey("25", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_25")));
        values.add(new LocalizedKey("50", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_50")));
        values.add(new LocalizedKey("100", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_100")));
        values.add(new LocalizedKey("200", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_200")));
        values.add(new LocalizedKey("300", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_300")));
        values.add(new LocalizedKey("500", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_500")));
        values.add(new LocalizedKey("1000", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_1000")));
        Field howMany = new SelectField(PROPERTY_HOW_MANY,
                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets.TriggerIf"), values);
        // Preselects the "10" entry, so the default must stay one of the keys listed above.
        howMany.setValue("10");
        fields.add(howMany);

        // Each call creates a new FilterFieldValues and replaces the cached one, so validate and
        // getSummary then use the latest instance.
        FilterFieldValues filterValues = new FilterFieldValues(getFieldListGenerator());
        fieldValues = filterValues;
        List<Field> filterableFields = filterValues.getFilterFieldChooser(false);
        fields.addAll(filterableFields);

        return new TriggerInfo(getExtensionName(), name, description, url, helpKey, fields);
    }

    /**
     * Every FilterFieldValues created in this class gets its generator here, so a subclass can
     * override this to supply a different field source.
     */
    protected FilterableFieldListGenerator getFieldListGenerator()
    {
        return FilterableFieldListGenerator.getInstance();
    }

    private FilterFieldValues getFieldValues()
    {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same object.
        FilterFieldValues current = fieldValues;
        if( current == null )
        {
            current = new FilterFieldValues(getFieldListGenerator());
            fieldValues = current;
        }
        return current;
    }

    @Override
    public void validate(@Nonnull TriggerDefinition definition, GUID referenceID) throws ValidationException
    {
        // Validation is left entirely to the filter values; the selected threshold is not checked
        // here.
        getFieldValues().validate(definition, referenceID);
    }

    @Override
    public SummaryInfo getSummary(@Nonnull TriggerDefinition definition)
    {
        String key = "TooManyTickets.summary.desc";
        String seriesSummaryInfoLabel = "TicketCreatedSeriesSummaryInfoLabel";

        // The stored threshold, for example "25", selects the label key "TooManyTickets_25" in
        // both lookups below.
        String howMany = definition.getProperty(PROPERTY_HOW_MANY);

        // Passes the caller's language tag, the localized description with the threshold label
        // filled in, an empty string, the threshold label and the series label key.
        return getFieldValues().getSummary(definition, currentLanguage(),
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg(key,
                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_" + howMany)),
                "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TooManyTickets_" + howMany),
                seriesSummaryInfoLabel);
    }
    
    private String currentLanguage()
    {
        // Uses the locale bound to the current thread, so the summary follows the requesting
        // client's language, for example "de-DE".
        return ClientLocale.getThreadLocale().toLanguageTag();
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition definition)
    {
        // Only delegates to the superclass, so execution times are computed by the base factory.
        return super.getNextExecutionTimes(definition);
    }

    @Override
    protected Trigger createInstanceFrom(@Nonnull TriggerDefinition definition, @Nullable GUID collectionTaskID)
    {
        // The trigger receives the task id, the definition's uid and its full property map, which
        // includes PROPERTY_HOW_MANY.
        return new TooManyTicketsTrigger(collectionTaskID, definition.getUid(), definition.getProperties());
    }

    public boolean isAvailable()
    {
        // No logged-in account yields null, and then the trigger is reported as unavailable.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        return userAccount != null && HDUsersAndGroups.isSupporter(userAccount);
    }
    
    @Override
    public Map<String, String> updateValues(@Nonnull TriggerDefinition definition, GUID referenceID)
    {
        // Adjusts the resource display value in the definition first, so the superclass computes
        // its values from the updated definition.
        FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary(definition);
        return super.updateValues(definition, referenceID);
    }

}
