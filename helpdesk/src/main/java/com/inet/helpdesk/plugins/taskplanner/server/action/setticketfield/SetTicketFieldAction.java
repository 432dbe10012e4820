/*
 * Sets one ticket field to a configured text value on each ticket in a list, as a task-planner
 * result action. The constructor maps two filter-type names to ticket field keys. handle() looks
 * up the field and, when the task owner is neither the privileged nor the current account, opens a
 * user scope for that owner. It then builds a per-ticket change according to the field kind:
 * resource, date offset, target time, owner or a generic typed value. Per-ticket failures are
 * collected and thrown together once the loop ends, and the scope is closed in a finally block.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.setticketfield;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class SetTicketFieldAction extends ResultAction {
    /**
     * Tickets are processed in list order, one update each.
     */
    private final List<Integer> ticketIds;
    /**
     * Field key after the constructor's mapping; handle() fails with an unknown-field error when
     * Tickets has no field for it.
     */
    private final String field;
    /**
     * Raw text whose meaning depends on the field kind: resource reference, minutes offset, target
     * time, owner GUID or display name, or a select/plain value.
     */
    private final String value;

    /**
     * May be null; it is attached to every reasoning step written by handle() and is also used to
     * look up the running task execution.
     */
    private final GUID taskID;
    /**
     * Only has an effect when the field is FIELD_DEADLINE and the value is a non-blank minute
     * count.
     */
    private final boolean applyWorkingHours;

    public SetTicketFieldAction(List<Integer> ticketIds, String field, String value, @Nullable GUID taskID) {
        // Working hours are not applied with this constructor.
        this(ticketIds, field, value, taskID, false);
    }

    public SetTicketFieldAction(List<Integer> ticketIds, String field, String value, @Nullable GUID taskID, boolean applyWorkingHours) {
        // The field must not be null, because a switch on a null String throws
        // NullPointerException; names other than the two cases are kept as given.
        switch (field) {
            case "FilterTypeCategory":
                field = Tickets.FIELD_CATEGORY_ID.getKey();
                break;
            case "FilterTypeResource":
                field = Tickets.FIELD_RESOURCE_GUID.getKey();
                break;
            default:
        }

        this.ticketIds = ticketIds;
        this.field = field;
        this.value = value;
        this.taskID = taskID;
        this.applyWorkingHours = applyWorkingHours;
    }

    @Override
    protected void handle(List<JobResultContainer> list) throws TaskExecutionException {

        setProgress( 0 );

        List<Exception> toThrow = new ArrayList<>();
        // A null result skips all processing and reaches the error thrown in the final else
        // branch.
        TicketField<?> ticketField = Tickets.getFieldByKey(field);
        if (ticketField != null) {
            UserAccountScope scope = null;
            try {
                TaskExecution ex = getTaskExecution();
                // Without a task execution, the current account counts as the owner.
                GUID ownerId = ex != null ? ex.getOwnerId() : UserManager.getInstance().getCurrentUserAccountID();
                // A scope is opened only for a different, non-privileged owner, so work running as
                // the owner or as the privileged account needs no switch.
                if (ownerId != null && !ownerId.equals(UserManager.PRIVILEGED_ACCOUNT_ID) && !ownerId.equals(UserManager.getInstance().getCurrentUserAccountID())) {
                    scope = UserAccountScope.create(ownerId);
                }

                // Each iteration catches its own exceptions, so one failing ticket does not stop
                // the remaining tickets.
                for (Integer ticketId : ticketIds) {
                    // Reasoning steps created inside this block carry the task ID; the resource is
                    // closed after each ticket.
                    try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID)) {
                        TicketManipulator tm = TicketManager.getManipulator();
                        MutableTicketData ticketData = new MutableTicketData();

                        if (ticketField == Tickets.FIELD_RESOURCE_GUID) {
                            TicketVO ticket;
                            try {
                                ticket = TicketManager.getReader().getTicket(ticketId);
                            } catch (AccessDeniedException e) {
                                HDLogger.warn("Access denied when reading ticket " + ticketId + " in SetTicketFieldAction: " + e.getMessage());
                                // An unreadable ticket is skipped with a warning and is not
                                // counted as a failure.
                                continue;
                            }
                            if (ticket != null) {
                                // An unresolvable resource value fails this ticket only, through
                                // the catch below.
                                GUID resourceUUID = HDTaskPlannerUtils.resolveResourceID(value);

                                if (resourceUUID == null) {
                                    throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.ResourceNotFound"));
                                } else {
                                    // A dispatched ticket is moved with escalateTicket, and only
                                    // when the resource differs; ticketData stays empty, so no
                                    // field update follows.
                                    if (ticket.isDispatched()) {
                                        if (resourceUUID != null && !resourceUUID.equals(ticket.getResourceID())
                                                || resourceUUID == null && ticket.getResourceID() != null) {
                                            tm.escalateTicket(ticketId, resourceUUID, ReaStepTextVO.empty(), false);
                                        }
                                    } else {
                                        // Undispatched tickets get the resource written as a plain
                                        // field change.
                                        ticketData.put(Tickets.FIELD_RESOURCE_GUID, resourceUUID);
                                    }
                                }
                            } else {
                                throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound"));
                            }

                        } else if (ticketField.getFieldType() instanceof FieldTypeDate) {
                            // Null or blank values skip the offset calculation and go to
                            // putTicketFieldValue unchanged.
                            String dateValue = this.value;
                            // value in minutes (based on webUI filter type "Date")
                            if (this.value != null && !this.value.trim().isEmpty()) {
                                // A non-numeric value throws NumberFormatException, which is
                                // recorded as a failure for this ticket.
                                long timePeriodInMinutes = Long.parseLong(this.value);
                                // get resource to convert working hours
                                TicketVO ticket;
                                try {
                                    ticket = TicketManager.getReader().getTicket(ticketId);
                                } catch (AccessDeniedException e) {
                                    HDLogger.warn("Access denied when reading ticket " + ticketId + " in SetTicketFieldAction: " + e.getMessage());
                                    continue;
                                }
                                if (ticket != null) {
                                    // Example: with working hours, "90" passes 90 / 60.0 = 1.5
                                    // hours to the timeline handler for the ticket's resource,
                                    // starting now.
                                    if (applyWorkingHours && ticketField == Tickets.FIELD_DEADLINE) {
                                        GUID resourceID = ticket.getResourceID();
                                        if (resourceID != null) {
                                            // get resource working hours
                                            int resID = HDUsersAndGroups.getResourceId(resourceID);
                                            TimelineDataHandler timelineHandler = ServerPluginManager.getInstance().getSingleInstance(TimelineDataHandler.class);
                                            Date newDate = timelineHandler.calcMomentUsingResourceWorkingHours(new Date(), (timePeriodInMinutes / 60.0), resID);
                                            dateValue = Long.toString(newDate.getTime());
                                        } else {
                                            // if no resource is set, just go with the calendar days
                                            dateValue = Long.toString(System.currentTimeMillis() + timePeriodInMinutes * 60 * 1000);
                                        }
                                    } else {
                                        // working hours are not applied, just go with the calendar days
                                        dateValue = Long.toString(System.currentTimeMillis() + timePeriodInMinutes * 60 * 1000);
                                    }
                                } else {
                                    throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldAction.TicketNotFound"));
                                }
                            }
                            // The date is passed on as epoch milliseconds in text form and is
                            // converted by the field type.
                            putTicketFieldValue(ticketData, ticketField, dateValue);
                        } else if (ticketField == Tickets.FIELD_TARGET_TIME) {
                            // Target time bypasses putTicketFieldValue and stores the parsed
                            // Integer directly.
                            ticketData.put(Tickets.FIELD_TARGET_TIME, parseTargetTime(value));
                        } else if (ticketField == Tickets.FIELD_OWNER_GUID) {
                            // A display name is turned into an account ID before the generic
                            // conversion.
                            putTicketFieldValue(ticketData, ticketField, resolveOwnerValue(value));
                        } else {
                            putTicketFieldValue(ticketData, ticketField, value);
                        }
                        // An empty change means either an escalation already happened or there is
                        // nothing to write.
                        if (!ticketData.isEmpty()) {
                            tm.updateTicketData(ticketId, ticketData);
                        }
                    } catch (Exception e) {
                        // The exception is wrapped so it can be combined with the failures of
                        // other tickets.
                        toThrow.add(new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError));
                    }
                }

                if (toThrow.size() > 0) {
                    // Progress stays at 0 when any ticket failed.
                    throw HDTaskPlannerUtils.combinedException(toThrow);
                } else {
                    setProgress( 100 );
                }
            } finally {
                // Runs on success and on failure, so the owner scope never outlives this call.
                if (scope != null) {
                    scope.close();
                }
            }
        } else {
            throw new TaskExecutionException(new IllegalArgumentException("Unknown ticket field: " + field), TaskPlannerCodes.GenericExecutionError);
        }

    }

    private static <VALUE> void putTicketFieldValue(MutableTicketData ticketData, TicketField<VALUE> ticketField,
            @Nullable String rawValue) {
        // Select-type fields first translate labels or paths to option values, and then the field
        // type converts the text.
        FieldType<VALUE> fieldType = ticketField.getFieldType();
        String resolvedValue = rawValue;
        if (fieldType instanceof HasSelectOptions) {
            resolvedValue = resolveSelectValue( (HasSelectOptions) fieldType, rawValue,
                    fieldType instanceof FieldTypeSelect_MultiString );
        }
        // For boolean fields, "true" in any case or "1" gives true, any other text gives false,
        // and null stays null.
        VALUE typedValue = fieldType instanceof FieldTypeBoolean
                ? resolvedValue == null ? null : (VALUE) Boolean.valueOf( "true".equalsIgnoreCase( resolvedValue )
                        || "1".equals( resolvedValue ) )
                : fieldType.valueOf( resolvedValue );
        // Keys are compared rather than field identity; an invalid auto-CC value is replaced by
        // the field's default.
        if (Tickets.FIELD_AUTO_CC.getKey().equals( ticketField.getKey() )) {
            typedValue = (VALUE) Tickets.FIELD_AUTO_CC.getValidOrDefaultValue((String) typedValue, null);
        }
        ticketData.put( ticketField, typedValue );
    }

    static @Nullable String resolveSelectValue( HasSelectOptions selectOptions, @Nullable String rawValue,
            boolean multiValue ) {
        // Example: "A; B" splits to "A" and " B", each part is trimmed and resolved, and the parts
        // are joined with ";" without spaces; the limit -1 keeps empty parts.
        if (multiValue && rawValue != null) {
            String[] values = rawValue.split( ";", -1 );
            for (int i = 0; i < values.length; i++) {
                values[i] = resolveSingleSelectValue( selectOptions, values[i].trim() );
            }
            return String.join( ";", values );
        }
        return resolveSingleSelectValue( selectOptions, rawValue );
    }

    private static @Nullable String resolveSingleSelectValue( HasSelectOptions selectOptions,
            @Nullable String rawValue ) {
        // Null is matched as an empty string, but if nothing matches, null is returned rather than
        // "".
        String candidate = rawValue == null ? "" : rawValue;
        // Matching runs in four passes, each ending at its first hit: option value, label, path,
        // then the path with backslashes read as slashes.
        List<SelectOption> options = selectOptions.getSelectOptions( true );
        for (SelectOption option : options) {
            if (candidate.equals( option.getValue() )) {
                return option.getValue();
            }
        }
        for (SelectOption option : options) {
            if (candidate.equals( option.getLabel() )) {
                return option.getValue();
            }
        }
        for (SelectOption option : options) {
            if (candidate.equals( option.getPath() )) {
                return option.getValue();
            }
        }
        // Example: "Hardware\Printer" matches an option whose path is "Hardware/Printer".
        String normalizedCandidate = candidate.replace( '\\', '/' );
        for (SelectOption option : options) {
            if (option.getPath() != null && normalizedCandidate.equals( option.getPath().replace( '\\', '/' ) )) {
                return option.getValue();
            }
        }
        // Unmatched text is returned as given, leaving the field type to accept or reject it.
        return rawValue;
    }

    private static @Nullable Integer parseTargetTime( @Nullable String rawValue ) {
        // A blank value clears the target time.
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }
        // Example: "90" gives 90, "1:30" gives 1 * 60 + 30 = 90, and "1:2:3" throws the
        // invalid-format error; non-numeric parts throw NumberFormatException.
        String[] parts = rawValue.split( ":", -1 );
        if (parts.length == 1) {
            return Integer.valueOf( rawValue );
        }
        if (parts.length == 2) {
            return Integer.valueOf( parts[0] ) * 60 + Integer.valueOf( parts[1] );
        }
        throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.targettime.invalidformat" ) );
    }

    private static @Nullable String resolveOwnerValue( @Nullable String rawValue ) {
        // Blank and null values are passed through unchanged.
        if (rawValue == null || rawValue.isBlank()) {
            return rawValue;
        }

        UserManager userManager = UserManager.getInstance();
        try {
            // Text that parses as a GUID but has no account falls through to the display-name
            // search.
            GUID ownerID = GUID.valueOf( rawValue );
            if (userManager.getUserAccount( ownerID ) != null) {
                return rawValue;
            }
        } catch (IllegalArgumentException e) {
            // Resolve owner by display name below.
        }

        // Every account is scanned, and the first exact display-name match wins, returned as its
        // GUID string; with no match the raw text is kept.
        Iterator<GUID> accountIDs = userManager.getIteratorOverUserAccountIDs();
        while (accountIDs.hasNext()) {
            GUID accountID = accountIDs.next();
            UserAccount account = userManager.getUserAccount( accountID );
            if (account != null && rawValue.equals( account.getDisplayName() )) {
                return accountID.toString();
            }
        }
        return rawValue;
    }

    protected String getValue() {
        return value;
    }

    protected @Nullable TaskExecution getTaskExecution() {
        // handle() falls back to the current account when this returns null.
        return TaskPlanner.getInstance().getTaskExecution(taskID);
    }

}
