package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.data.config.AvailableFieldDescription;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;

import java.util.List;
import java.util.Map;

/**
 * The description of a field that is used for the ui.
 */
@JsonData
public class FieldDescription {

    private String key;

    private String label;

    private FormField.FormFieldType fieldType;

    private String fieldDataType;

    private List<String> select_options;

    private String select_filter;

    private boolean mandatory;

    private FormField.FormFieldVisibility visibility;

    /**
     * HIDE applies only to the no-argument constructor. The FormField constructor overwrites it
     * with the field's own setting.
     */
    private FormField.FormLabelSetting labelVisibility = FormField.FormLabelSetting.HIDE;

    private boolean includeInInquiry;

    private boolean includeLabelInInquiry;

    private String defaultValue;

    private boolean customDefaultValue;

    private String placeholder;

    private Map<String, String> properties;

    private Map<String, String> values;

    private String imageDataUri;

    /**
     * Public constructor for serialization
     */
    public FieldDescription() {}

    /**
     * Create a description for a {@link FormField}.
     *
     * @param field         the edited field
     * @param forExecution  if created for the execution view
     *                      => with this setting set to true, the image of the field is not included
     *                      in the description
     */
    public FieldDescription(FormField field, boolean forExecution) {
        this.key = field.getKey();
        // This value can be replaced below by the ticket field's default.
        this.defaultValue = field.getDefaultValue();
        this.fieldType = field.getFormFieldType();
        this.fieldDataType = field.getFieldDataType();
        // Ticket fields without a registered definition or edit definition fall back to Standard.
        // The special ticket text key skips this lookup and stays a Ticket field.
        if (fieldType == FormField.FormFieldType.Ticket && !field.getKey().equals("special_ticket_text")) {
            TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey(key);
            if (fieldDefinition == null) {
                fieldType = FormField.FormFieldType.Standard; //field does not exist => we use it as static text field
            } else {
                FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
                if (editDefinition == null) {
                    fieldType = FormField.FormFieldType.Standard; //field does not have an edit definition => use it as static text field
                }
            }
        }

        // only decide once if the default values shall be customized
        if (fieldType == FormField.FormFieldType.Standard) {
            customDefaultValue = true; //text fields always need a default value
        } else if (fieldType == FormField.FormFieldType.Ticket) {
            customDefaultValue = field.isCustomDefaultValue();
            if (!customDefaultValue) {
                // Without a custom default, the ticket field's default replaces the value read
                // from the FormField. If the key has no ticket field, the stored default stays.
                TicketField<Object> ticketField = Tickets.getFieldByKey(key);
                if (ticketField != null) {
                    //determine the defaultFiedlvalue (and set it as string in defaullt value =>
                    // for custom default values this it still set correctly in the DB)
                    defaultValue = AvailableFieldDescription.getDefaultValueAsStringFor(ticketField);
                }
            }
        }

        this.mandatory = field.isMandatory();
        this.visibility = field.getVisibility();
        this.labelVisibility = field.getLabelSetting();
        this.includeInInquiry = field.isApplyToTicketText();
        this.includeLabelInInquiry = field.isIncludeLabelInInquiry();
        this.placeholder = field.getPlaceholder();
        this.select_filter = field.getSelect_filter();
        this.select_options = field.getSelect_options();
        this.label = field.getLabel();
        // Properties are always rebuilt from the data type, not copied from the field. toFormField
        // does not pass them back.
        this.properties = AvailableFieldDescription.initialProperties(fieldDataType);
        this.values = field.getValues();

        // For execution views imageDataUri stays null, so toFormField on such a description yields
        // a field without an image.
        if (field.getImage() != null && !forExecution) {
            this.imageDataUri = field.getImage().getAsDataUri();
        }
    }

    /**
     * Get the key of the field.
     *
     * @return the key
     * @see FormField#getKey()
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the type of the field.
     *
     * @return the type
     * @see FormField#getFormFieldType()
     */
    public FormField.FormFieldType getFieldType() {
        return fieldType;
    }

    /**
     * Get the data type of the field.
     *
     * @return the data type
     * @see FormField#getFieldDataType()
     */
    public String getFieldDataType() {
        return fieldDataType;
    }

    /**
     * Get the options to choose from.
     *
     * @return a list of items to choose from
     * @see FormField#getSelect_options()
     */
    public List<String> getSelect_options() {
        return select_options;
    }

    /**
     * Get the current filter setting.
     *
     * @return filter options
     * @see FormField#getSelect_filter()
     */
    public String getSelect_filter() {
        return select_filter;
    }

    /**
     * Check if this attribute is mandatory.
     *
     * @return true, if it has to be entered
     * @see FormField#isMandatory()
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * The visibility of the field for the user.
     *
     * @return the visibility
     * @see FormField#getVisibility()
     */
    public FormField.FormFieldVisibility getVisibility() {
        return visibility;
    }

    /**
     * The visibility setting of the label of the field for the user.
     *
     * @return the label setting
     * @see FormField#getLabelSetting()
     */
    public FormField.FormLabelSetting isLabelVisibility() {
        return labelVisibility;
    }

    /**
     * Check if the field is available in the inquiry.
     *
     * @return true, if this is part of the generated able
     * @see FormField#isApplyToTicketText()
     */
    public boolean isIncludeInInquiry() {
        return includeInInquiry;
    }

    /**
     * Check if the field label is available if the inquiry is available.
     *
     * @return true, if this is part of the generated able
     * @see FormField#isIncludeLabelInInquiry()
     */
    public boolean isIncludeLabelInInquiry() {
        return includeLabelInInquiry;
    }

    /**
     * Check if the customer can or has set a singularized default value.
     *
     * @return true, if the end user can change the default value.
     * @see FormField#isCustomDefaultValue()
     */
    public boolean isCustomizeDefaultValue() {
        return customDefaultValue;
    }

    /**
     * The default value of f the field.
     *
     * @return the default value of the field
     * @see FormField#getDefaultValue()
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The text that is placed in the field if nothing is inserted.
     *
     * @return the hint/placeholder string
     * @see FormField#getPlaceholder()
     */
    public String getPlaceholder() {
        return placeholder;
    }


    /**
     * The label of the field that shall be displayed next the the field.
     *
     * @return the label of the field
     * @see FormField#getLabel()
     */
    public String getLabel() {
        return label;
    }


    /**
     * @return the client data as FormField
     */
    public FormField toFormField() {
        // Stays null when no image data URI is present.
        IconProvider defaultImageProvider = null;
        if (imageDataUri != null) {
            defaultImageProvider = IconProvider.fromBase64DataUri(imageDataUri);
        }

        return new FormField(key, fieldType, fieldDataType, select_options, select_filter, includeInInquiry,
                             includeLabelInInquiry, mandatory, visibility, labelVisibility, customDefaultValue, defaultValue,
                             placeholder, label, values, defaultImageProvider);
    }
}
