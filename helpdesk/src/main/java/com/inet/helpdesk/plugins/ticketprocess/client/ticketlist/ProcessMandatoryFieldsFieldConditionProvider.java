/*
 * Builds field conditions for the apply-process action. For each process whose start activity
 * lists required field keys, it adds a condition keyed on that process id. The condition makes
 * visible only the required fields that are not already filled on every selected ticket. The
 * selected tickets are read once, on the first required key met, and reused for all later
 * processes. A value counts as filled unless it is null, a blank string or a classification id of
 * 0.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.ticketlist;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldCondition;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionAction;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides Field Conditions for hiding mandatory fields, which are already set in the ticket
 */
public class ProcessMandatoryFieldsFieldConditionProvider implements FieldConditionProvider {

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public List<FieldCondition> getConditionsForAction(@Nonnull ActionVO action, @Nullable List<Integer> tickets) {
        // Returning null means this provider adds no conditions for any other action.
        if (action.getId() != TicketProcessManager.ACTION_APPLY_PROCESS) {
            return null;
        }
        List<FieldCondition> conditions = new ArrayList<>();
        // Null marks the tickets as not yet loaded, so they are fetched at most once per call and
        // only if some process has required keys.
        List<TicketVO> ticketVOs = null;
        TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
        List<TicketProcess> processes = processManager.getProcesses();
        for (TicketProcess process : processes) {
            Activity start = process.getStart();
            List<String> requiredFieldKeys = start.getRequiredFieldKeys();
            if (requiredFieldKeys != null && !requiredFieldKeys.isEmpty()) {
                List<FieldConditionAction> actions = new ArrayList<>();
                for (String requiredFieldKey : requiredFieldKeys) {
                    if (ticketVOs == null) {
                        ticketVOs = new ArrayList<>();
                            if (tickets != null) {
                                ticketVOs.addAll(TicketManager.getReader().getTickets(tickets));
                            }
                        }
                    // The field stays visible by default, that is when no tickets are selected or
                    // when the key maps to no known ticket field.
                    boolean add = true;
                    if (!ticketVOs.isEmpty()) {
                        TicketField<Object> field = Tickets.getFieldByKey(requiredFieldKey);
                        if (field != null) {
                            // The field is hidden only if every selected ticket already holds a
                            // value. For example, with 3 tickets where one has a blank subject,
                            // the subject field is shown again.
                            add = false;
                            for (TicketVO ticketVO : ticketVOs) {
                                Object value = ticketVO.getValue(field);
                                if (!isValueSet(field, value)) {
                                    add = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (add) {
                        actions.add(new FieldConditionAction.VisibleFieldConditionAction(requiredFieldKey));
                    }
                }
                // A condition is added for each process with required keys, even when all its
                // fields are already set and the action list is empty.
                conditions.add(new FieldCondition("ticketprocess", FieldCondition.OP.contains,
                        process.getId().toString(), actions));
            }
        }
        return conditions;
    }

    /**
     * Check if a field is set - if not we expect that the user wants to enter a value
     *
     * @param value the value
     * @return true if set
     */
    private boolean isValueSet(TicketField<?> field, Object value) {
        // For example, "  " counts as not set, while an Integer 0 counts as set for every field
        // except the classification.
        return !(value == null || (value instanceof String && ((String)value).isBlank())
                || classificationSonderhack(field, value));
    }

    /**
     * Sonderhack für CLASSIFICATION==0: eine nicht gewählte Klassifikation (Wert 0) gilt als nicht gesetzt.
     */
    private boolean classificationSonderhack(TicketField<?> field, Object value) {
        // Compares by identity against the shared classification field constant returned by
        // Tickets.getFieldByKey.
        return field == Tickets.FIELD_CLASSIFICATION_ID && value instanceof Integer && ((Integer)value).intValue() == 0;
    }
}
