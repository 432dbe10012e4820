package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pre-calculates the mandatory fields of an action.
 */
public class MandatoryFieldsEvaluatorForGetEditActionFields {

    /**
     * Get the fields which the user need to edit to be able to execute the given action.
     *
     * @param action the action
     * @param ticketIds the ticket ids (optional)
     * @param mandatoryValues a map of field keys and values that will be recommended in the fields, when null or not
     *            existing in the arguments of the action
     * @return the mandatory fields
     */
    public MandatoryFieldsList evaluate(ActionVO action, List<Integer> ticketIds, HashMap<String, String> mandatoryValues) {
        MandatoryFieldsManager mandatoryFieldsManager =
                ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
        TicketReader ticketReader = TicketManager.getReader();
        // handle fields from core extensions MandatoryFieldsManager and plugin ApplyActionRendererExtension
        HashSet<String> mandatoryTicketFieldKeys = new HashSet<>();
        // values of the fields from plugin ApplyActionRendererExtensions
        HashMap<String, String> mandatoryTicketFieldValues = new HashMap<>();
        List<TicketVO> tickets = new ArrayList<>();
        // Without ticket ids no extension is asked and no key is collected, so the returned list
        // stays empty. An empty id list behaves the same way.
        if (ticketIds != null) {
            List<ApplyActionRendererExtension> aares = ServerPluginManager.getInstance().get(ApplyActionRendererExtension.class);
            // Extensions run in ascending priority. Their values are merged with putAll, so a
            // later extension or a later ticket overwrites an earlier value for the same key.
            Collections.sort(aares, (ApplyActionRendererExtension a, ApplyActionRendererExtension b) -> {
                return Integer.compare(a.getPriority(), b.getPriority());
            });

            // use all tickets to have complete information
            for (Integer ticketId : ticketIds) {
                // Each ticket is asked separately, so a field that is mandatory for any one ticket
                // becomes mandatory for all of them.
                TicketVO ticket = ticketReader.getTicket(ticketId.intValue());
                // set of mandatory fields from core MandatoryFieldsManager
                Map<TicketField<?>, String> fieldsToChangeBeforeAction =
                        mandatoryFieldsManager.getInfoAboutFieldsToChangeBeforeAction(ticket, action);
                fieldsToChangeBeforeAction.keySet().forEach(f -> mandatoryTicketFieldKeys.add(f.getKey()));

                // add fields from plugin ApplyActionRendererExtension as keys and optional values
                for (ApplyActionRendererExtension aare : aares) {
                    Map<TicketField<?>, String> fieldsToChange = aare.getFieldsToChangeBeforeAction(ticket, action);
                    if (fieldsToChange != null) {
                        // merge TicketField keys
                        fieldsToChange.keySet().forEach(f -> mandatoryTicketFieldKeys.add(f.getKey()));
                    }
                    Map<String, String> valuesOfFieldsToChangeBeforeAction =
                            aare.getValuesOfFieldsToChangeBeforeAction(ticket, action);
                    if (valuesOfFieldsToChangeBeforeAction != null) {
                        mandatoryTicketFieldValues.putAll(valuesOfFieldsToChangeBeforeAction);
                    }
                }
            }
            // These tickets are used by the edit hint and availability checks below.
            tickets.addAll(TicketManager.getReader().getTickets(ticketIds));
        }
        MandatoryFieldsList result = new MandatoryFieldsList();
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        for (TicketFieldDefinition definition : fieldDefs) {
            if (!mandatoryTicketFieldKeys.contains(definition.getKey())) {
                continue;
            }
            FieldEditDefinition editDefinition = definition.getEditDefinition();
            if (editDefinition == null) {
                continue;
            }
            // add hint when the user should edit the field, but cannot edit it
            String editHint = editDefinition.getEditHint(tickets);
            // The hint is recorded before the availability check. Fields the user cannot edit
            // therefore still get a hint, even though they are left out of fields.
            if (!StringFunctions.isEmpty(editHint)) {
                result.editHints.put(editDefinition.getFieldKey(), editHint);
            }
            if (!editDefinition.isAvailable(tickets)) {
                continue;
            }
            // updateCurrentValue sees the caller's mandatoryValues before the extension values are
            // merged into that map at the end.
            if (ticketIds == null) {
                editDefinition.updateCurrentValue(null, null, mandatoryValues);
            } else if (ticketIds.size() == 1) {
                // single ticket mode
                editDefinition.updateCurrentValue(TicketManager.getReader().getTicket(ticketIds.get(0).intValue()),
                                                  null,
                                                  mandatoryValues);
            } else if (ticketIds.size() > 1) {
                // multiple ticket mode, if all tickets have the same value then display it
                boolean multiValues = false;
                String oldDisplayValue = null;
                // Each value is compared with the previous one, and Objects.equals treats two
                // nulls as equal. For values A, A, B the loop stops at the third ticket.
                for (int i = 0; i < ticketIds.size(); i++) {
                    String displayValue =
                            definition.getDisplayValue(TicketManager.getReader().getTicket(ticketIds.get(i).intValue()));
                    if (i > 0 && !Objects.equals(oldDisplayValue, displayValue)) {
                        multiValues = true;
                        break;
                    }
                    oldDisplayValue = displayValue;
                }
                if (multiValues) {
                    // display no value
                    editDefinition.updateCurrentValue(null, null, mandatoryValues);
                } else {
                    // All tickets have the same value, display this value
                    editDefinition.updateCurrentValue(TicketManager.getReader().getTicket(ticketIds.get(0).intValue()),
                                                      null,
                                                      mandatoryValues);
                }
            }
            FieldEditDescription description =
                    new FieldEditDescription(editDefinition.getFieldKey(), editDefinition.getDisplayType(),
                                             editDefinition.getDisplayName(), definition.getDescription(),
                                             definition.getProperties());
            result.fields.add(description);
        }
        // Extension values are written into the caller's map, which therefore must not be null.
        // Keys already in the map are overwritten.
        mandatoryValues.putAll(mandatoryTicketFieldValues);
        return result;
    }

    /**
     * Contains the mandatory fields needed to execute an {@link ActionVO}.
     * <ul>
     * <li>{@code fields}: {@link FieldEditDefinition}s</li>
     * <li>{@code editHints}: hint strings why the {@link FieldEditDefinition}s cannot be edited</li>
     * </ul>
     */
    public static final class MandatoryFieldsList {

        private ArrayList<FieldEditDescription> fields = new ArrayList<>();

        private HashMap<String, String> editHints = new HashMap<>();

        /**
         * Returns the fields.
         *
         * @return the fields
         */
        public ArrayList<FieldEditDescription> getFields() {
            // Both getters return the live collections that evaluate fills, not copies.
            return fields;
        }

        /**
         * A map of field keys and optional localized hints why the fields defined in {@link #fields} cannot be
         * edited.
         * 
         * @return the hints
         */
        public HashMap<String, String> getEditHints() {
            return editHints;
        }
    }
}
