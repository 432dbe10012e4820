/*
 * Turns raw link parameters into preset values for a form's fields. Parameter keys are matched
 * case-insensitively to field keys. A parameter is kept only if its field is on the form's link
 * preset list, is not a TicketAttribute field, and is not a protected email field of an anonymous
 * public form. resolve builds a lowercase key index, checks once whether the form is anonymous and
 * public, then passes each accepted value through normalizeValue. That method may wrap the value
 * as JSON using escapeJson.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves form link preset values and translates them into the internal value representations required by the form.
 */
public final class FormInitialValuesResolver {

    /**
     * Private constructor; only static methods are used.
     */
    private FormInitialValuesResolver() {
        // Utility class.
    }

    /**
     * Resolves link preset parameters to internal form values.
     *
     * @param form The form that was created from the link.
     * @param rawParams Raw link parameters.
     * @return Field key to internal value map. Input keys are matched case-insensitively against the field keys.
     */
    @Nonnull
    public static Map<String, String> resolve(@Nonnull HDForm form, @Nullable Map<String, String> rawParams) {
        // Null or empty input gives an empty immutable map without touching the form.
        if (rawParams == null || rawParams.isEmpty()) {
            return Map.of();
        }
        // A form with no link preset keys accepts no presets at all.
        List<String> whitelist = form.getLinkPresetFieldKeys();
        if (whitelist.isEmpty()) {
            return Map.of();
        }
        // The whitelist is checked against the field's exact key. A parameter "Subject" therefore
        // reaches field "subject" only if "subject" is listed.
        Set<String> whitelistedKeys = new HashSet<>(whitelist);
        Map<String, FormField> fieldsByLowerKey = indexFieldsByLowerKey(form);
        boolean anonymousPublicForm = isAnonymousPublicForm(form);
        Map<String, String> resolved = new HashMap<>();
        for (Map.Entry<String, String> entry : rawParams.entrySet()) {
            String paramKey = entry.getKey();
            // Parameters whose key StringFunctions.isEmpty reports as empty are skipped.
            if (StringFunctions.isEmpty(paramKey)) {
                continue;
            }
            FormField field = fieldsByLowerKey.get(paramKey.toLowerCase(Locale.ROOT));
            if (field == null || !whitelistedKeys.contains(field.getKey())) {
                continue;
            }
            if (field.getFormFieldType() == FormField.FormFieldType.TicketAttribute) {
                continue;
            }
            // On anonymous public forms, email from/to/cc/bcc fields that have a default value
            // cannot be overwritten from the link.
            if (anonymousPublicForm && isProtectedAnonymousEmailField(field)) {
                continue;
            }
            String normalized = normalizeValue(field, entry.getValue());
            // A null raw value normalizes to null, so its key stays absent from the result.
            if (normalized != null) {
                resolved.put(field.getKey(), normalized);
            }
        }
        // The result is keyed by field key, not by parameter key, and is immutable.
        return Map.copyOf(resolved);
    }

    /**
     * When two sections hold keys that differ only in case, the first field found wins through
     * putIfAbsent. For example, "Name" in section 0 beats "name" in section 1.
     */
    @Nonnull
    private static Map<String, FormField> indexFieldsByLowerKey(@Nonnull HDForm form) {
        Map<String, FormField> fieldsByLowerKey = new HashMap<>();
        for (FormSection section : form.getSections()) {
            for (FormField field : section.getFields()) {
                fieldsByLowerKey.putIfAbsent(field.getKey().toLowerCase(Locale.ROOT), field);
            }
        }
        return fieldsByLowerKey;
    }

    @Nullable
    private static String normalizeValue(@Nonnull FormField field, @Nullable String rawValue) {
        if (rawValue == null) {
            return null;
        }
        // Ticket fields, except "special_ticket_text", go through their edit definition's
        // converter. Without a definition or converter, the raw string is returned.
        if (field.getFormFieldType() == FormField.FormFieldType.Ticket
                && !"special_ticket_text".equals(field.getKey())) {
            TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(field.getKey());
            if (definition != null) {
                FieldEditDefinition editDefinition = definition.getEditDefinition();
                if (editDefinition != null) {
                    return editDefinition.convertStringValueToRequiredValueFormat(rawValue);
                }
            }
            return rawValue;
        }
        // Select fields take a JSON object whose label and value are both the raw text. For
        // example, a"b becomes {"label":"a\"b","value":"a\"b"}.
        if (field.getFormFieldType() == FormField.FormFieldType.Standard
                && ("select".equals(field.getFieldDataType())
                || "selecteditable".equals(field.getFieldDataType()))) {
            return "{\"label\":\"" + escapeJson(rawValue) + "\",\"value\":\"" + escapeJson(rawValue) + "\"}";
        }
        return rawValue;
    }

    @Nonnull
    private static String escapeJson(@Nonnull String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added to each quote would be doubled again: a"b would end as a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A logged-in user never counts as anonymous. Otherwise the form is public only when its
     * parent folder is found and has null sharings.
     */
    private static boolean isAnonymousPublicForm(@Nonnull HDForm form) {
        if (UserManager.getInstance().getCurrentUserAccountID() != null) {
            return false;
        }
        FormDir folder =
                FormsManager.getInstance().getFolder(form.getParentFolderId());
        return folder != null && folder.getSharings() == null;
    }

    /**
     * Only Email fields with a non-null default value can be protected.
     */
    private static boolean isProtectedAnonymousEmailField(@Nonnull FormField field) {
        if (field.getFormFieldType() != FormField.FormFieldType.Email || field.getDefaultValue() == null) {
            return false;
        }
        String fieldDataType = field.getFieldDataType();
        return "email_from".equals(fieldDataType)
                || "email_to".equals(fieldDataType)
                || "email_cc".equals(fieldDataType)
                || "email_bcc".equals(fieldDataType);
    }
}
