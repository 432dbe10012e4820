/*
 * Builds the JSON-ready description of a help desk form, either for editing it or for an end user
 * filling it out. Both factories go through createNew, which copies the form settings, wraps each
 * section in a SectionDescription and, for a logged-in user without the users-and-groups manager
 * permission, stores that user as a serialized select option. The execution path then shortens the
 * icon and fills underlyingTicketData with the current values of ticket fields shown in the form.
 * When a ticket is given, it also evaluates each ticket-value condition on the server and replaces
 * that condition's field key with one of the two fixed-result marker constants.
 */
package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Detailed version of the HDForm.
 */
@JsonData
public class FormDetailsDescription {

    /**
     * Marker field key written into a ticket-value condition that createForFormExecution found to
     * be false for the given ticket.
     */
    public static final String ALWAYS_FALSE_CONDITION = "ALWAYS_FALSE_CONDITION_";

    /**
     * Marker field key written into a ticket-value condition that createForFormExecution found to
     * be true for the given ticket.
     */
    public static final String ALWAYS_TRUE_CONDITION = "ALWAYS_TRUE_CONDITION_";

    private int submitType;

    private String errorMessage;

    private String formId;

    private String name;

    private String title;

    private List<SectionDescription> sections;

    private boolean activated;

    private String icon;

    private boolean showOnStartPage;

    private String startPageLinkName;

    private String startPageLinkDescription;

    private boolean useFormLogo;

    private String maxAttachmentSizeMb;

    /**
     * Ticket field key to string value, sent with the execution view; starts empty and is filled
     * by the edit definitions and by the special_ticket_text entry.
     */
    private Map<String, String> underlyingTicketData = new HashMap<>();

    /**
     * JSON of a SelectOption holding the current user's id and display name, or null when no user
     * is logged in or the user has the users-and-groups manager permission.
     */
    private String enduser;

    private FormDetailsDescription() {

    }

    /**
     * Create the form description for the forms-angular to modify forms.
     *
     * @param form the form
     * @return the description object created from the underlying form
     */
    public static FormDetailsDescription createForFormModification(HDForm form) {
        // forExecution false keeps each field's image data in the field descriptions, because the
        // form editor needs it.
        FormDetailsDescription description = createNew(form, false);

        return description;
    }

    /**
     * Shared by both factories; forExecution is handed to every SectionDescription and decides
     * whether field images are included.
     */
    private static FormDetailsDescription createNew(HDForm form, boolean forExecution) {
        FormDetailsDescription description = new FormDetailsDescription();

        description.name = form.getName();
        description.title = form.getTitle();
        description.formId = form.getId().toString();
        description.sections = form.getSections().stream().map(s -> new SectionDescription(s, forExecution))
                                   .collect(Collectors.toList());
        description.activated = form.isActivated();
        description.icon = form.getIconAsDataUri();
        description.showOnStartPage = form.isShowOnStartPage();
        description.startPageLinkName = form.getStartPageLinkName();
        description.startPageLinkDescription = form.getStartPageLinkDescription();
        description.useFormLogo = form.isUseFormLogo();
        // Kept as text; getMaxAttachmentSizeMb parses it back into a number.
        description.maxAttachmentSizeMb = String.valueOf(form.getMaxAttachmentSizeMb());
        description.submitType = form.getSubmitType();

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        String enduser = null;
        // Both checks must hold: with no logged-in user, or a user holding the users-and-groups
        // manager permission, enduser stays null.
        if(currentUserAccount != null //NOSONAR
                && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
        {
            enduser = new Json().toJson(new SelectOption(currentUserAccount.getID().toString(), currentUserAccount.getDisplayName()));
        }
        description.enduser = enduser;

        return description;
    }

    /**
     * Create the form description for the forms-angular to fill out forms.
     *
     * @param form the form the create the description from
     * @param ticket the related ticket, from which the end user creates an inquiry.
     * @return the description as object
     */
    @SuppressWarnings("unchecked")
    public static FormDetailsDescription createForFormExecution(HDForm form, @Nullable TicketVO ticket) {
        // forExecution true leaves field images out of the field descriptions.
        FormDetailsDescription description = createNew(form, true);

        if (!StringFunctions.isEmpty(description.icon)) {
            // Any non-empty icon data URI becomes the one-letter value "e", so the field stays
            // non-empty without carrying the image data.
            description.icon = "e"; // try to minimize traffic by removing this data
        }

        // Only fields still of type Ticket are handled here; FieldDescription has already turned
        // unknown ticket fields, or those without an edit definition, into Standard fields, so
        // these are skipped.
        description.sections.forEach(s -> s.getFields().forEach(f -> {
            if (f.getFieldType() == FormField.FormFieldType.Ticket) {
                // The special ticket text takes its value from the ticket's initial step text;
                // with no ticket, nothing is stored for it.
                if (f.getKey().equals("special_ticket_text")) {
                    if (ticket != null) {
                        ReaStepTextVO ticketText = TicketManager.getReader().getReaStepText(ticket.getInitialReaStepID());
                        // HTML content is replaced by its inlined HTML version and stays flagged
                        // as HTML.
                        if (ticketText.hasHtmlContent()) {
                            // need to create a safe html version to prevent injection
                            ticketText = ReaStepTextVO.of(TicketTextFunctions.getInlinedHtml(ticketText.getText(), false),
                                                          true);
                        }
                        // The boolean flag becomes a string in the JSON, e.g. {"htmlContent":true}
                        // turns into {"htmlContent":"true"}; the match is exact, so spacing around
                        // the colon would stop it.
                        description.underlyingTicketData.put("special_ticket_text",
                                                             new Json().toJson(ticketText)
                                                                       .replace("\"htmlContent\":true", "\"htmlContent\":\"true\""));
                    }

                    // This return only ends the lambda call for this one field; the loop goes on
                    // with the next field.
                    return;
                }

                // A missing definition or edit definition leaves the field without an entry; with
                // a null ticket, both the ticket and the owner id passed on are null.
                TicketFieldDefinition ticketFieldDefinition = Tickets.getFieldDefinitionByKey(f.getKey());
                FieldEditDefinition editDefinition = ticketFieldDefinition != null ? ticketFieldDefinition.getEditDefinition() : null;
                if(editDefinition != null) {
                    editDefinition.updateCurrentValue(ticket,
                            ticket != null ? ticket.getOwnerID() : null,
                            description.underlyingTicketData);
                }
            }
        }));

        // Without a ticket, ticket-value conditions keep their real field keys.
        if (ticket != null) {
            // conditions on ticket values are evaluated here and replaced by fixed results
            for (SectionDescription section : description.sections) {
                for (AndBlockDescription andBlockDescription : section.getConditions()) {
                    for (ConditionDescription condition : andBlockDescription.getConditions()) {
                        if (condition.isForTicketValue()) {
                            // Only the field key is replaced; the operator and value stay on the
                            // condition.
                            if (checkTicketFieldCondition(ticket, condition)) {
                                condition.setFieldKey(ALWAYS_TRUE_CONDITION);
                            } else {
                                condition.setFieldKey(ALWAYS_FALSE_CONDITION);
                            }
                        }
                    }
                }
            }
        }


        return description;
    }

    /**
     * Check if the condition applies in the given ticket context.
     *
     * @param ticket the related ticket
     * @param condition the condition to execute
     * @return true if the condition is fulfilled
     * @param <T> the type of the value
     */
    @SuppressWarnings("unchecked")
    private static <T> boolean checkTicketFieldCondition(TicketVO ticket, ConditionDescription condition) {
        // special_ticket_text ignores the operator and value: the result is true exactly when the
        // ticket's initial step text exists and is not empty.
        String fieldkey = condition.getFieldKey();
        if (fieldkey.equals("special_ticket_text")) {
            ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(ticket.getInitialReaStepID());
            return reaStepText != null && !reaStepText.getText().isEmpty();
        }
        // The key is looked up as a ticket field first and, if none is found, as a ticket
        // attribute.
        Field<T> field = (Field<T>) Tickets.getFieldByKey(fieldkey);
        if (field == null) {
            field = (Field<T>) Tickets.getAttributeByKey(fieldkey);
        }
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(fieldkey);
        // Without a field definition or an edit definition the result is false.
        if (definition != null) {
            FieldEditDefinition editDefinition = definition.getEditDefinition();
            if (editDefinition != null) {
                FieldType<T> type;
                // The owner field is compared as a plain string select type with an empty default
                // and no options, instead of using the field's own type.
                if (fieldkey.equals(Tickets.FIELD_OWNER_GUID.getKey())) {
                    type = (FieldType<T>)new FieldTypeSelect_String(fieldkey, () -> "", (h) -> List.of());
                } else {
                    type = field.getFieldType();
                }

                String expected;
                // For a ticket field, the condition value goes through the edit definition into a
                // scratch MutableTicketData and is then written back as a string by the field
                // type, so both sides of the comparison use the same string form.
                if (field instanceof TicketField) {
                    Map<String, String> map = new HashMap<>();
                    map.put(fieldkey, condition.getValue());
                    MutableTicketData data = new MutableTicketData();
                    editDefinition.updateTicketData(data, map);
                    expected = type.asString((T) data.get(fieldkey));
                } else if (fieldkey.equals(Tickets.ATTRIBUTE_STATUS_ID.getKey())) {
                    SelectOption fromJson;
                    try {
                        fromJson = (SelectOption) new Json().fromJson(condition.getValue(), SelectOption.class);
                        expected = fromJson.getValue();
                    } catch (JsonException ex) {
                        expected = null;
                    }
                } else {
                    // Any other attribute that has an edit definition throws, and the exception
                    // leaves createForFormExecution.
                    throw new UnsupportedOperationException(fieldkey);
                }
                // The ticket's current value is converted with the same type as the expected value
                // before the two are compared.
                T currentTicketValue = (T) ticket.getFieldOrAttributeValue(field);
                String currentvalue = type.asString(currentTicketValue);
                return type.evaluateCondition(currentvalue, expected, condition.getOperator(),
                        Set.of("rightvalueisrelativedate"));
            }
        }
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public List<SectionDescription> getSections() {
        return sections;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getSubmitType() {
        return submitType;
    }

    public boolean isShowOnStartPage() {
        return showOnStartPage;
    }

    @Nullable
    public String getStartPageLinkName() {
        return startPageLinkName;
    }

    @Nullable
    public String getStartPageLinkDescription() {
        return startPageLinkDescription;
    }

    public boolean isUseFormLogo() {
        return useFormLogo;
    }

    public void setUseFormLogo(boolean useFormLogo) {
        this.useFormLogo = useFormLogo;
    }

    /**
     * Returns the map itself, not a copy, so changes made by the caller show up in the
     * description.
     */
    public Map<String, String> getUnderlyingTicketData() {
        return underlyingTicketData;
    }

    public int getMaxAttachmentSizeMb() {
        try {
            // E.g. "25" gives 25; text that is not an integer gives -1.
            return Integer.valueOf(maxAttachmentSizeMb);
        } catch (NumberFormatException wx) {
            return -1;
        }
    }

}
