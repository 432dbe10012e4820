/*
 * Describes the ticket warning trigger to the task planner: its configuration fields, validation,
 * summary text, and creation of TicketWarningTrigger instances. getInformation offers a threshold
 * select and two level selects, of which only the one matching the chosen threshold is visible,
 * followed by the ticket filter fields. The property keys it writes are the ones
 * TicketWarningTrigger reads, and both classes pick the level property the same way. fieldValues
 * is shared across calls. Each getInformation call replaces it, while validate and getSummary
 * create it only if it is still null.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for TicketWarningTrigger, see {@link Trigger}.
 */
public class TicketWarningTriggerFactory extends TriggerFactory<Trigger>
{
    /**
     * Keys under which the definition stores the threshold kind and the level chosen for deadline
     * and for escalation.
     */
    public final static String PROPERTY_WHICH_THRESHOLD = "PROPERTY_WHICH_THRESHOLD";
    public final static String PROPERTY_WARNING_ACTION_WHEN = "PROPERTY_WARNING_ACTION_WHEN";
    public final static String PROPERTY_WARNING_ACTION_WHEN_ESCA = "PROPERTY_WARNING_ACTION_WHEN_ESCA";

    /**
     * Possible values of PROPERTY_WHICH_THRESHOLD; the trigger compares the stored value with
     * WarningType names.
     */
    public final static String PROPERTY_THRESHOLD_ESCALATION = "Autoescalation";
    public final static String PROPERTY_THRESHOLD_DEADLINE = "Deadline";

    // In addition to the WarningLevel values
    public final static String ACTION_CHANGE_OF_ANY_KIND = "any";
    /**
     * "none" and "any" extend the level choices; "any" makes the trigger fire on every level
     * change of the chosen type.
     */
    public final static String ACTION_CHANGE_TO_NO_VALUE = "none";

    // Values from WarningLevel:
    public final static String ACTION_CHANGE_TO_NO_WARNING = "green";
    /**
     * These strings must equal WarningLevel names, because the trigger compares them with
     * newLevel.name().
     */
    public final static String ACTION_CHANGE_TO_YELLOW_WARNING = "yellow";
    public final static String ACTION_CHANGE_TO_RED_WARNING = "red";
    public final static String ACTION_CHANGE_TO_PASSED = "attention";


    /**
     * Identifier passed to the TriggerFactory constructor and to TriggerInfo.
     */
    public final static String EXTENSION_NAME = "trigger.helpdesk.ticketwarning";

    /**
     * Extra placeholder keys; warningChanged fills them from localized messages.
     */
    public final static String PLACEHOLDER_WARNING_TYPE = "ticketwarning.type";
    public final static String PLACEHOLDER_WARNING_COLOR = "ticketwarning.color";

    /**
     * This is assigned in getInformation, and validate and getSummary create it on first use
     * if getInformation has not yet run on this instance.
     */
    private FilterFieldValues fieldValues;

    /**
     * Create a new TicketWarningTriggerFactory.
     */
    public TicketWarningTriggerFactory()
    {
        super( EXTENSION_NAME );
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID taskID )
    {
        // Rebuilt on every call, so the filter field chooser reflects the generator's current
        // state.
        fieldValues = new FilterFieldValues( getFieldListGenerator() );

        URL imageURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/trigger_warning_32.png" );
        List<Field> fields = new ArrayList<>();
        {
            List<LocalizedKey> whenToTriggerOptions = new ArrayList<>();
            whenToTriggerOptions.add( new LocalizedKey( PROPERTY_THRESHOLD_ESCALATION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WhenToTrigger.AutoEscalation" ) ) );
            whenToTriggerOptions.add( new LocalizedKey( PROPERTY_THRESHOLD_DEADLINE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WhenToTrigger.Deadline" ) ) );
            SelectField whenToTriggerField = new SelectField( PROPERTY_WHICH_THRESHOLD,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WhichThreshold" ),
                whenToTriggerOptions );
            // Escalation is preselected, so the escalation level select is visible by default.
            whenToTriggerField.setValue( PROPERTY_THRESHOLD_ESCALATION );


            // Offers six options: none, green, yellow, red, attention and any.
            List<LocalizedKey> warningActionsDeadline = new ArrayList<>();
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_TO_NO_VALUE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToNoValue" ) ) );
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_TO_NO_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToNoWarning" ) ) );
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_TO_YELLOW_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToYellowWarning" ) ) );
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_TO_RED_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToRedWarning" ) ) );
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_TO_PASSED, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToPassed" ) ) );
            warningActionsDeadline.add( new LocalizedKey( ACTION_CHANGE_OF_ANY_KIND, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeOfAnyKind" ) ) );
            SelectField warningActionDeadlineField = new SelectField( PROPERTY_WARNING_ACTION_WHEN,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningActionWhen" ),
                warningActionsDeadline );
            // Shown only while the threshold select equals "Deadline".
            List<FieldCondition> visibleConditionDeadline = Arrays.asList(
                FieldCondition.visible( whenToTriggerField, FieldCondition.OP.equals, PROPERTY_THRESHOLD_DEADLINE ) );
            warningActionDeadlineField.setConditions( visibleConditionDeadline );
            // Both level selects default to red.
            warningActionDeadlineField.setValue( ACTION_CHANGE_TO_RED_WARNING );

            // Same keys as the deadline list; only the labels for "none" and "attention" differ.
            List<LocalizedKey> warningActionsEsca = new ArrayList<>();
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_TO_NO_VALUE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToNoValueEsca" ) ) );
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_TO_NO_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToNoWarning" ) ) );
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_TO_YELLOW_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToYellowWarning" ) ) );
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_TO_RED_WARNING, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToRedWarning" ) ) );
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_TO_PASSED, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeToPassedAutoEsca" ) ) );
            warningActionsEsca.add( new LocalizedKey( ACTION_CHANGE_OF_ANY_KIND, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningAction.ChangeOfAnyKind" ) ) );
            SelectField warningActionEscaField = new SelectField( PROPERTY_WARNING_ACTION_WHEN_ESCA,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.WarningActionWhen" ),
                warningActionsEsca );
            List<FieldCondition> visibleConditionEsca = Arrays.asList(
                FieldCondition.visible( whenToTriggerField, FieldCondition.OP.equals, PROPERTY_THRESHOLD_ESCALATION ) );
            warningActionEscaField.setConditions( visibleConditionEsca );
            warningActionEscaField.setValue( ACTION_CHANGE_TO_RED_WARNING );

            // Order matters for display: threshold first, then the two level selects.
            fields.add( whenToTriggerField );
            fields.add( warningActionDeadlineField );
            fields.add( warningActionEscaField );
        }

        // Filter fields come after the three selects; their values feed TicketFilterChecker in the
        // trigger.
        ArrayList<Field> filterFieldChooser = fieldValues.getFilterFieldChooser();
        fields.addAll( filterFieldChooser );

        List<String> placeholderKeys = HDPlaceholders.getHDPlaceholderKeys();
        // Added so actions can offer the warning type and color that warningChanged puts into the
        // placeholder map.
        placeholderKeys.add( PLACEHOLDER_WARNING_TYPE );
        placeholderKeys.add( PLACEHOLDER_WARNING_COLOR );

        TriggerInfo triggerInfo =
            new TriggerInfo( EXTENSION_NAME,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.name" ),
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketWarningTrigger.desc" ),
                imageURL,
                "taskplanner.trigger.ticket-warning",
                fields,
                placeholderKeys );

        return triggerInfo;
    }

    /**
     * Returns the generator for the filterable fields.
     *
     * @return default instance
     */
    protected FilterableFieldListGenerator getFieldListGenerator()
    {
        return FilterableFieldListGenerator.getInstance();
    }

    @Override
    public void validate( @Nonnull TriggerDefinition triggerDefinition, GUID taskID ) throws ValidationException
    {
        Map<String, String> props = triggerDefinition.getProperties();
        String whenToTrigger = props.get( PROPERTY_WHICH_THRESHOLD );
        // Same selection rule as the trigger. A non-"Autoescalation" threshold reads the deadline
        // property.
        String warningAction = PROPERTY_THRESHOLD_ESCALATION.equals( whenToTrigger )
            ? props.get( PROPERTY_WARNING_ACTION_WHEN_ESCA )
            : props.get( PROPERTY_WARNING_ACTION_WHEN );

        // Example: a "Deadline" threshold with only the escalation level set gives a null
        // warningAction and throws, even though a level is stored.
        if( whenToTrigger != null && warningAction != null )
        {
            // base check
            if( fieldValues == null ) { fieldValues = new FilterFieldValues( getFieldListGenerator() ); }
            // The filter fields are checked only after both required parameters are present.
            fieldValues.validate( triggerDefinition, taskID );
        }
        else
        {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorMissingTriggerParameters" ) );
        }
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition definition )
    {
        Map<String, String> props = definition.getProperties();
        String whenToTrigger = props.get( PROPERTY_WHICH_THRESHOLD );
        String warningAction = PROPERTY_THRESHOLD_ESCALATION.equals( whenToTrigger )
            ? props.get( PROPERTY_WARNING_ACTION_WHEN_ESCA )
            : props.get( PROPERTY_WARNING_ACTION_WHEN );

        // Example: escalation with "red" gives the key
        // "TicketWarningTriggerFactory.red.Autoescalation". A missing threshold gives
        // "TicketWarningTriggerFactory.<deadline level>.null".
        String triggerOnStateMessageKey = "TicketWarningTriggerFactory." + warningAction + "."
             + definition.getProperty( PROPERTY_WHICH_THRESHOLD );
        String ticketCreatedSeriesSummaryInfoLabel = "TicketCreatedSeriesSummaryInfoLabel";

        // getSummary can run before getInformation on this instance, so fieldValues is created
        // here if needed.
        if( fieldValues == null ) { fieldValues = new FilterFieldValues( getFieldListGenerator() ); }
        return fieldValues.getSummary( definition, currentLanguage(),
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( triggerOnStateMessageKey ),
                "NewTicketTrigger.summary.label",
                ticketCreatedSeriesSummaryInfoLabel );
    }

    private String currentLanguage()
    {
        // The summary is localized for the requesting client's thread locale.
        return ClientLocale.getThreadLocale().toLanguageTag();
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition )
    {
        // Adds no behavior; the base class computes the times.
        return super.getNextExecutionTimes( definition );
    }

    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition triggerDefinition, @Nullable GUID taskID )
    {
        // A new trigger is built for each call; it stays inactive until the task planner calls
        // activate.
        return new TicketWarningTrigger( triggerDefinition, taskID );
    }

    public boolean isAvailable()
    {
        // restrict to supporters
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Only supporter accounts are offered this trigger; with no current user it is
        // unavailable.
        return user != null && HDUsersAndGroups.isSupporter( user );
    }

    @Override
    public Map<String, String> updateValues( @Nonnull TriggerDefinition triggerDefinition, GUID taskID )
    {
        // Resource display values in the definition are refreshed before the base class computes
        // the updated values.
        FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary( triggerDefinition );
        return super.updateValues( triggerDefinition, taskID );
    }

}
