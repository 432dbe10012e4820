/*
 * Checks a submitted form on the server against its sections and their visibility conditions. It
 * rejects unknown field keys, a missing ticket when a section condition needs one, an unreachable
 * submit section, missing mandatory values, and values for sections that are not visible.
 * Visibility is worked out section by section in order; each condition sees only values from
 * earlier visible sections, or field defaults. APPLY_ACTION forms are checked up to the given
 * submitting section index; other forms up to the first visible section that has actions. Every
 * failure goes through reject, so validate returns normally only when all checks pass.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.FormCondition;
import com.inet.helpdesk.plugins.forms.server.core.FormConditionEvaluator;
import com.inet.http.ClientMessageException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates a server-side form submission against the submit section and its visibility conditions.
 */
final class FormSubmissionValidator {

    private FormSubmissionValidator() {
        // Utility class.
    }

    /**
     * submittingSectionIndex is used only for APPLY_ACTION forms; for other submit types it is
     * ignored.
     */
    static void validate(@Nonnull HDForm form, @Nullable Map<String, String> submittedData, int submittingSectionIndex,
                         @Nullable TicketVO ticket) {
        Objects.requireNonNull(form, "form");
        // reject always throws, so submittedData is non-null from here on.
        if (submittedData == null) {
            reject("Form data is required.");
        }

        // When a key appears in several sections, fields keeps the last section's field.
        // fieldSections records every section index for that key.
        Map<String, FormField> fields = new HashMap<>();
        Map<String, Set<Integer>> fieldSections = new HashMap<>();
        for (int sectionIndex = 0; sectionIndex < form.getSections().size(); sectionIndex++) {
            FormSection section = form.getSections().get(sectionIndex);
            for (FormField field : section.getFields()) {
                fields.put(field.getKey(), field);
                fieldSections.computeIfAbsent(field.getKey(), fieldKey -> new HashSet<>()).add(sectionIndex);
            }
        }

        // A null key is rejected too; its message reads "Unknown form field: null".
        for (String key : submittedData.keySet()) {
            if (key == null || !fields.containsKey(key)) {
                reject("Unknown form field: " + key);
            }
        }
        // An APPLY_ACTION form without a ticket fails if any section has a ticket condition, even
        // a section that would never be reached.
        if (form.getSubmitType() == FormSubmitAction.APPLY_ACTION && ticket == null) {
            for (FormSection section : form.getSections()) {
                if (containsTicketCondition(section)) {
                    reject("The ticket required by this form is not available.");
                }
            }
        }

        boolean applyActionForm = form.getSubmitType() == FormSubmitAction.APPLY_ACTION;
        // The range check comes before the submitting section is read, so the get call below
        // cannot go out of bounds.
        if (applyActionForm && (submittingSectionIndex < 0 || submittingSectionIndex >= form.getSections().size())) {
            reject("The submitted section does not exist: " + submittingSectionIndex);
        }
        Set<Integer> visible = new HashSet<>();
        Map<String, String> visibleData = new HashMap<>();
        int firstSubmit = -1;
        // APPLY_ACTION forms scan only up to the submitting section. Other forms scan all sections
        // but stop once firstSubmit is set.
        int scanLimit = applyActionForm ? submittingSectionIndex : form.getSections().size() - 1;
        for (int index = 0; index < form.getSections().size(); index++) {
            FormSection section = form.getSections().get(index);
            // Conditions see only values from earlier visible sections. If section 0 is hidden,
            // its submitted field values are ignored and later conditions fall back to field
            // defaults.
            if (index <= scanLimit && (applyActionForm || firstSubmit < 0) && isVisible(section, fields, visibleData,
                    ticket)) {
                visible.add(index);
                for (FormField field : section.getFields()) {
                    if (submittedData.containsKey(field.getKey())) {
                        visibleData.put(field.getKey(), submittedData.get(field.getKey()));
                    }
                }
                // For example, with actions in sections 1 and 2 and all sections visible,
                // firstSubmit is 1 and section 2 is never marked visible.
                if (!applyActionForm && !section.getActions().isEmpty()) {
                    firstSubmit = index;
                }
            }
        }

        int validationEnd;
        if (applyActionForm) {
            FormSection submittingSection = form.getSections().get(submittingSectionIndex);
            // The submitting section must be visible, have actions, and its first action must be
            // APPLY_ACTION.
            if (!visible.contains(submittingSectionIndex) || submittingSection.getActions().isEmpty()
                    || submittingSection.getActions().get(0).getType() != FormSubmitAction.APPLY_ACTION) {
                reject("The submitted section is not a reachable APPLY_ACTION section.");
            }
            validationEnd = submittingSectionIndex;
        } else {
            if (firstSubmit < 0) {
                reject("The form has no reachable submit section.");
            }
            validationEnd = firstSubmit;
        }
        // Mandatory checks cover only visible sections up to validationEnd. ReadOnly fields and
        // fields with a non-blank default are exempt.
        for (int index = 0; index <= validationEnd; index++) {
            if (!visible.contains(index)) {
                continue;
            }
            for (FormField field : form.getSections().get(index).getFields()) {
                if (field.isMandatory() && field.getVisibility() != FormField.FormFieldVisibility.ReadOnly
                        && isEmpty(submittedData.get(field.getKey())) && isEmpty(field.getDefaultValue())) {
                    reject("Required form field is missing: " + field.getKey());
                }
            }
        }
        // A field passes if any one of its sections is visible. Values for sections after
        // validationEnd fail here, because those sections are never marked visible.
        for (Map.Entry<String, Set<Integer>> submitted : fieldSections.entrySet()) {
            if (submittedData.containsKey(submitted.getKey())
                    && submitted.getValue().stream().noneMatch(visible::contains)) {
                reject("Field belongs to a hidden form section: " + submitted.getKey());
            }
        }
    }

    /**
     * A section without conditions is visible. Otherwise the AND blocks are combined with OR, and
     * a block with no conditions counts as true.
     */
    private static boolean isVisible(FormSection section, Map<String, FormField> fields,
                                     Map<String, String> submittedData,
                                     @Nullable TicketVO ticket) {
        if (section.getConditions().isEmpty()) {
            return true;
        }
        for (AndBlock block : section.getConditions()) {
            boolean blockVisible = true;
            for (FormCondition condition : block.getConditions()) {
                if (!conditionMatches(condition, fields, submittedData, ticket)) {
                    blockVisible = false;
                    break;
                }
            }
            if (blockVisible) {
                return true;
            }
        }
        return false;
    }

    private static boolean conditionMatches(FormCondition condition, Map<String, FormField> fields,
                                            Map<String, String> submittedData,
                                            @Nullable TicketVO ticket) {
        // Ticket conditions are false whenever no ticket is given.
        if (condition.isForTicketValue()) {
            if (ticket == null) {
                return false;
            }
            return FormConditionEvaluator.evaluateTicketValue(ticket, condition.getFieldKey(), condition.getValue(),
                    condition.getOperator());
        }
        FormField field = fields.get(condition.getFieldKey());
        // A condition on a key that is not on the form never matches.
        if (field == null) {
            return false;
        }
        String current = submittedData.get(field.getKey());
        if (current == null) {
            current = field.getDefaultValue();
        }
        return FormConditionEvaluator.evaluate(field, current, condition.getValue(), condition.getOperator());
    }

    private static boolean containsTicketCondition(FormSection section) {
        return section.getConditions().stream()
                .flatMap(block -> block.getConditions().stream())
                .anyMatch(FormCondition::isForTicketValue);
    }

    /**
     * Whitespace-only values count as empty.
     */
    private static boolean isEmpty(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The client sees the localized "validation.hasErrors" message; the detail text is carried in
     * the IllegalArgumentException cause.
     */
    private static void reject(String message) {
        throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.hasErrors"),
                new IllegalArgumentException(message));
    }
}
