/*
 * Builds the settings form, validation, summary text and runtime trigger for a task planner
 * trigger that reacts to ticket changes, all driven by the "when to trigger" mode stored in the
 * definition properties. getInformation assembles the fields and ties their visibility to the
 * selected mode; validate and getSummary read the saved properties back according to that same
 * mode. createInstanceFrom turns the saved, semicolon-separated status labels into numeric status
 * ids for a StatusChangeTrigger, but hands the ticket action mode to TicketActionTrigger. The
 * filter helper in fieldValues is created on first use by getInformation, validate or getSummary
 * and then shared by all three.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.statuschange;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeriesFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputFieldMulti;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the Trigger which watches for status changes on tickets.
 *
 */
public class StatusChangeTriggerFactory extends TriggerFactory<Trigger> implements TicketActionExtensionFactory
{
    /** Property for the type of trigger */
    public static final String PROPERTY_WHEN_TO_TRIGGER = "PROPERTY_WHEN_TO_TRIGGER";
    /** Property for the action to trigger on. */
    public static final String PROPERTY_ACTION_TO_TRIGGER_ON = "PROPERTY_ACTION_TO_TRIGGER_ON";
    /** property of the field to watch changes on */
    public static final String PROPERTY_FIELD_VALUE_TO_WATCH = "PROPERTY_FIELD_VALUE_TO_WATCH";

    /**
     * Values of PROPERTY_WHEN_TO_TRIGGER. In validate only ON_STATUS_CHANGE, IF_STATUS_IS or an
     * unset or unknown mode require a status filter; ON_FIELD_CHANGE requires a filter type,
     * ON_TICKET_ACTION requires an action, and ALWAYS and ON_FIELD_CHANGE_ANY need neither.
     */
    public static final String WHEN_TO_TRIGGER_ALWAYS = "WHEN_TO_TRIGGER_ALWAYS";
    public static final String WHEN_TO_TRIGGER_ON_STATUS_CHANGE = "WHEN_TO_TRIGGER_ON_STATUS_CHANGE";
    public static final String WHEN_TO_TRIGGER_ON_FIELD_CHANGE = "WHEN_TO_TRIGGER_ON_FIELD_CHANGE";
    public static final String WHEN_TO_TRIGGER_ON_TICKET_ACTION = "WHEN_TO_TRIGGER_ON_TICKET_ACTION";
    public static final String WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY = "WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY";
    public static final String WHEN_TO_TRIGGER_IF_STATUS_IS = "WHEN_TO_TRIGGER_IF_STATUS_IS";

    /**
     * Select type handed to the multi-select action field built in getInformation.
     */
    public static final int SELECT_TYPE_ACTION = 121314;


    /**
     * The extension name for the trigger.
     */
    public static final String EXTENSION_NAME = "trigger.helpdesk.statuschange";

    /**
     * Created on first use and shared by getInformation, validate and getSummary; its filter field
     * chooser must be filled before validate or getSummary delegate to it.
     */
    private FilterFieldValues fieldValues;

    /**
     * Default constructor
     */
    public StatusChangeTriggerFactory()
    {
        super(EXTENSION_NAME);
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes(final TriggerDefinition definition)
    {
        return super.getNextExecutionTimes(definition);
    }

    @Override
    public TriggerInfo getInformation(@Nullable GUID locationGUID)
    {
        // Create the shared helper on first use so the filter chooser below can be built from it.
        if (fieldValues == null) {
            fieldValues = new FilterFieldValues(getFieldListGenerator());
        }
        URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/status_change_32.png");

        final ArrayList<Field> fields = new ArrayList<>();

        // The status selector comes from the tickets-with-status series factory, which receives
        // the field list; the returned field is kept so its visibility can be tied to the mode
        // below.
        SelectInputFieldMulti statusFilter = TicketsWithStatusSeriesFactory
                .createStatusSelectField(fields, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(
                        "StatusChangeTrigger.StatusFilter"));

        SelectInputFieldMulti actionFilter = new SelectInputFieldMulti(PROPERTY_ACTION_TO_TRIGGER_ON,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.ActionToTriggerOn"),
                SELECT_TYPE_ACTION);
        // Starts with no action chosen; validate rejects an empty value when the ticket action
        // mode is selected.
        actionFilter.setValue("");
        fields.add(actionFilter);

        // Adds the generic filter fields, leaving out the action step text filter type.
        ArrayList<Field> filterFieldChooser = fieldValues.getFilterFieldChooser(true,
                Set.of("FilterTypeActionStepText"));
        fields.addAll(filterFieldChooser);

        // Owner, customer location and inquiry text are removed from the fields a user can pick
        // for "field change of any kind".
        Set<String> defaultFilterList = FilterFieldValues.getDefaultFilterList();
        defaultFilterList.remove("FilterTypeOwnerField");
        defaultFilterList.remove("FilterTypeCustomerLocation");
        defaultFilterList.remove("FilterTypeInquiryText");
        ArrayList<LocalizedKey> keysWeHave = getFieldListGenerator()
                .generateFieldChooserKeys(new ArrayList<>(), defaultFilterList);
        // Drop the "none" entry so a concrete field must always be watched.
        keysWeHave.removeIf(l -> "FilterTypeNone".equals(l.getKey()));
        final SelectField fieldValueToWatch = new SelectField(PROPERTY_FIELD_VALUE_TO_WATCH,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FieldValueToWatch"), keysWeHave);
        fieldValueToWatch.setValue("FilterTypeCategory");
        // Inserted at the front; whenToTrigger is inserted at index 0 later, so the mode selector
        // ends up first and this field second.
        fields.add(0, fieldValueToWatch);

        ArrayList<LocalizedKey> whenToTriggerOptions = new ArrayList<>();
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ALWAYS,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.Always")));
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ON_STATUS_CHANGE,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.OnStatusChange")));
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_IF_STATUS_IS,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.IfStatusIs")));
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ON_FIELD_CHANGE,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.OnFieldChange")));
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ON_TICKET_ACTION,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.OnTicketAction")));
        whenToTriggerOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger.OnFieldChangeOfAnyKind")));

        final SelectField whenToTrigger = new SelectField(PROPERTY_WHEN_TO_TRIGGER,
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.WhenToTrigger"), whenToTriggerOptions);
        // New triggers default to firing on a status change.
        whenToTrigger.setValue(WHEN_TO_TRIGGER_ON_STATUS_CHANGE);

        // conditions for the fields

        List<FieldCondition> conds = new ArrayList<>();
        // The status selector stays visible for both status-based modes, ON_STATUS_CHANGE and
        // IF_STATUS_IS.
        conds.add(FieldCondition.visible(whenToTrigger, FieldCondition.OP.equals, WHEN_TO_TRIGGER_ON_STATUS_CHANGE));
        conds.add(FieldCondition.visible(whenToTrigger, FieldCondition.OP.equals, WHEN_TO_TRIGGER_IF_STATUS_IS));
        statusFilter.setConditions(conds);

        conds = new ArrayList<>();
        // The action selector is shown only in ticket action mode.
        conds.add(FieldCondition.visible(whenToTrigger, FieldCondition.OP.equals, WHEN_TO_TRIGGER_ON_TICKET_ACTION));
        actionFilter.setConditions(conds);

        conds = new ArrayList<>();
        // The field-to-watch selector is shown only in "field change of any kind" mode.
        conds.add(FieldCondition.visible(whenToTrigger, FieldCondition.OP.equals, WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY));
        fieldValueToWatch.setConditions(conds);

        // Placed last at index 0 so the mode selector is the first field of the form.
        fields.add(0, whenToTrigger);

        List<String> placeholderKeys = HDPlaceholders.getHDPlaceholderKeys();
        // The help desk placeholder keys are offered with the trigger so later task steps can use
        // ticket values.
        return new TriggerInfo(EXTENSION_NAME,
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.name"),
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("StatusChangeTrigger.desc"),
                                    iconURL, "taskplanner.trigger.status-change",
                                    fields, placeholderKeys);
    }

    /**
     * @return the field list generator instance used by this extension
     */
    public FilterableFieldListGenerator getFieldListGenerator() {
        // Always returns the shared generator singleton; getInformation, validate and getSummary
        // use it for field keys.
        return FilterableFieldListGenerator.getInstance();
    }

    @Override
    public void validate(final @Nonnull TriggerDefinition definition, final GUID taskExecutionID) throws ValidationException
    {
        final Map<String, String> props = definition.getProperties();

        // Field change mode needs an actual filter condition; a "FilterType" of FilterTypeNone is
        // rejected.
        if (WHEN_TO_TRIGGER_ON_FIELD_CHANGE.equals(props.get(PROPERTY_WHEN_TO_TRIGGER))) {
            if ("FilterTypeNone".equals(props.get("FilterType"))) {
                throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorConditionRequired"));
            }
        }
        else if (WHEN_TO_TRIGGER_ON_TICKET_ACTION.equals(props.get(PROPERTY_WHEN_TO_TRIGGER))) {
            // Ticket action mode needs at least one selected action; null and empty are both
            // rejected.
            String statusFilterString = props.get(StatusChangeTriggerFactory.PROPERTY_ACTION_TO_TRIGGER_ON);
            if (statusFilterString == null || statusFilterString.isEmpty()) {
                throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoActionEmpty"));
            }
        }
        else if (!WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY.equals(props.get(PROPERTY_WHEN_TO_TRIGGER)) &&
                   !WHEN_TO_TRIGGER_ALWAYS.equals(props.get(PROPERTY_WHEN_TO_TRIGGER))) {
            // Reached for status change, "if status is" and an unset or unknown mode, which all
            // need a status filter.
            String statusFilterString = props.get("statusFilter");
            if (statusFilterString == null || statusFilterString.isEmpty()) {
                throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoStatusEmpty"));
            }
            // The value "0" is accepted without a label check; createInstanceFrom maps it to
            // status id 0.
            if (!"0".equals(statusFilterString)) {
                // The filter stores status labels joined by ";", e.g. "Open;Closed" gives two
                // labels, and each one must match a current status label or validation fails.
                String[] statusDisplayValues = statusFilterString.split(";");
                List<String> statusDisplayValueList = Arrays.asList(statusDisplayValues);
                FilterableFieldListGenerator generator = FilterableFieldListGenerator.getInstance();
                ArrayList<DataEntry> statusKeys = generator.getStatusKeys();
                List<String> labelList = statusKeys.stream().map(e->e.getLabel()).collect(Collectors.toList());
                for (String statusLabel : statusDisplayValueList) {
                    if (!labelList.contains(statusLabel)) {
                        throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NotNumber", statusLabel));
                    }
                }
            }
        }


        // On first use the helper is created and its chooser filled, so the delegated filter
        // validation has its fields.
        if (fieldValues == null) {
            fieldValues = new FilterFieldValues(getFieldListGenerator());
            fieldValues.getFilterFieldChooser(true, Set.of("FilterTypeActionStepText"));
        }
        // Always runs the generic filter-field validation, after the mode-specific checks have
        // passed.
        fieldValues.validate(definition, taskExecutionID );
    }

    @Override
    public SummaryInfo getSummary(final @Nonnull TriggerDefinition definition) {
        if (fieldValues == null) {
            fieldValues = new FilterFieldValues(getFieldListGenerator());
        }
        // The chooser is refilled on every call before the summary is built from the filter
        // fields.
        fieldValues.getFilterFieldChooser(true, Set.of("FilterTypeActionStepText"));

        String statusFilterValue = definition.getProperties().get("statusFilter");

        // "0" is shown as the label of the first status key returned by the generator.
        if ("0".equals(statusFilterValue)) {
            FilterableFieldListGenerator generator = FilterableFieldListGenerator.getInstance();
            statusFilterValue = generator.getStatusKeys().get(0).getLabel();
        }
        String statusString = statusFilterValue;

        // Default description key; only ON_FIELD_CHANGE replaces it.
        String descKey = "TicketCreatedSeriesSummaryInfoLabel";
        String whenToTrigger = definition.getProperty(PROPERTY_WHEN_TO_TRIGGER);
        String baseLabelKey = "StatusChangeTrigger.summary.desc.filtered";
        // ALWAYS and ON_FIELD_CHANGE use a summary text that does not mention a required status
        // change.
        if (WHEN_TO_TRIGGER_ALWAYS.equals(whenToTrigger) || WHEN_TO_TRIGGER_ON_FIELD_CHANGE.equals(whenToTrigger)) {
            baseLabelKey = "StatusChangeTrigger.summary.desc.filteredWithNoStatusChangeNeeded";

            if (WHEN_TO_TRIGGER_ON_FIELD_CHANGE.equals(whenToTrigger)) {
                descKey = "TicketCreatedSeriesSummaryInfoLabelFieldChange";
            }
        }
        else if (WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY.equals(whenToTrigger)) {
            baseLabelKey = "TicketCreatedSeriesSummaryInfoLabelFieldChangeAny";
            String typeKey = definition.getProperty(PROPERTY_FIELD_VALUE_TO_WATCH);
            // Looks up the display name of the watched field in the filter type list for the
            // thread's locale tag; gives "" when no entry has that key.
            statusString = getFieldListGenerator()
                    .getFilterTypeValuesMap().getOrDefault(ClientLocale.getThreadLocale().toLanguageTag(), new ArrayList<>())
                    .stream().filter(k -> k.getKey().equals(typeKey)).findFirst().map(LocalizedKey::getDisplayName).orElse("");
            // Additional access may be missing from the locale map, so its label is taken from the
            // ticket field itself.
            if ("".equals(statusString) && Tickets.FIELD_ADDITIONAL_ACCESS.getKey().equals(typeKey)) {
                statusString = Tickets.FIELD_ADDITIONAL_ACCESS.getLabel();
            }
        }
        else if (WHEN_TO_TRIGGER_ON_TICKET_ACTION.equals(whenToTrigger)) {
            baseLabelKey = "StatusChangeTrigger.summary.desc.filteredWithActionFilter";
            statusString = definition.getProperties().get(PROPERTY_ACTION_TO_TRIGGER_ON);
            // Action labels are shown joined with " / ", e.g. "Close;Reopen" becomes "Close /
            // Reopen".
            statusString = statusString.replace(";", " / ");
        }
        else if (WHEN_TO_TRIGGER_IF_STATUS_IS.equals(whenToTrigger)) {
            // "If status is" mode keeps the status labels as the inserted text.
            baseLabelKey = "StatusChangeTrigger.summary.desc.filteredWithStatusFilter";
        }

        // If the status we filter for has no value, the status was deleted/edited, so a notice is shown instead
        if (statusString == null) {
            statusString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger");
        }
        // The mode-specific text, with the status, action or field text inserted, is passed to the
        // helper as the summary label.
        String key = HelpDeskTaskPlannerServerPlugin.MSG.getMsg(baseLabelKey, statusString);
        return fieldValues.getSummary(definition, ClientLocale.getThreadLocale().toLanguageTag(), key,
                "StatusChangeTrigger.summary.label", descKey);
    }

    @Override
    protected Trigger createInstanceFrom( final @Nonnull TriggerDefinition definition, @Nullable final GUID taskID)
    {
        String whenToTrigger = definition.getProperty(PROPERTY_WHEN_TO_TRIGGER);
        // Ticket action mode is handled entirely by TicketActionTrigger, which reads the action
        // property itself.
        if (WHEN_TO_TRIGGER_ON_TICKET_ACTION.equals(whenToTrigger)) {
            return new TicketActionTrigger(definition, taskID);
        }

        // A missing status filter becomes "", which matches no status label and does not parse as
        // a number, so the resulting status list is empty.
        String statusFilterString = definition.getProperties().getOrDefault("statusFilter", "");

        List<Integer> statusFilter = new ArrayList<>();
        // "0" is passed on as the single status id 0 without a lookup.
        if ("0".equals(statusFilterString)) {
            statusFilter.add(0);
        }
        else {
            // Each label is mapped to the numeric value of the status key carrying that label;
            // e.g. "Open;Closed" yields the values of those two entries, and unknown labels are
            // dropped.
            String[] statusDisplayValues = statusFilterString.split(";");
            List<String> statusDisplayValueList = Arrays.asList(statusDisplayValues);
            FilterableFieldListGenerator generator = FilterableFieldListGenerator.getInstance();
            List<Integer> chosenStatusValues = generator.getStatusKeys().stream().filter(e->statusDisplayValueList
                    .contains(e.getLabel())).map(e->Integer.valueOf(e.getValue()))
                    .collect(Collectors.toList());

            // No label matched, so the whole filter string is tried as a status id.
            if (chosenStatusValues.size() == 0) {
                // also allow the old saved values, the id of the status
                try {
                    // A numeric value such as "5" is kept only if the status manager knows that
                    // id; the definition property is then rewritten to the status display value.
                    Integer statusId = Integer.valueOf(statusFilterString);
                    StatusVO statusVO = StatusManager.getInstance().get(statusId);
                    if (statusVO != null) {
                        statusFilter.add(statusId);
                        // set back the display values to the db so we don't have to care about this again.
                        definition.getProperties().put("statusFilter", statusVO.getDisplayValue());
                    }
                }
                catch(NumberFormatException ex) {}
            }

            // Empty when the numeric fallback was used, so the list then holds only that id, or
            // nothing if it failed.
            statusFilter.addAll(chosenStatusValues);
        }
        return new StatusChangeTrigger(definition, statusFilter, taskID);
    }

    /**
     * The trigger is only available for supporters.
     * @return true if the current user is a supporter
     */
    public boolean isAvailable()
    {
        // No current account means the trigger is not available.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
    }

    @Override
    public Map<String, String> updateValues(@Nonnull TriggerDefinition definition, GUID taskID)
    {
        // The resource display value in the definition is refreshed before the inherited update
        // runs.
        FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary(definition);
        return super.updateValues(definition, taskID);
    }

    @Nullable
    @Override
    public TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket operationChangedTicket, @Nonnull ActionVO actionVO, @Nonnull ExtensionArguments extensionArguments, @Nonnull MutableReaStepData mutableReaStepData)
    {
        return null;
    }
}
