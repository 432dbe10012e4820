package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

/**
 * A field of the form of an action: the name of the field, its value as text, the text that shows it, its
 * options (bit flags, e.g. 1 and 2 for mandatory fields and 64 for HTML content) and its kind of input.
 * Serialized as JSON for the clients.
 */
@JsonData
public class FormField
{
    private String field;

    private String value;

    private String displayValue;

    private String description;

    private String image;

    private int    options;

    private int    controlType;

    private int    typeId;

    /**
     * For the JSON deserialization
     */
    FormField()
    {
    }

    /**
     * @param field the name of the field
     * @param value the value as text, can be null
     * @param displayValue the text that shows the value, can be null
     * @param description the description, can be null
     * @param image the name of the image of the value, can be null
     * @param options the options (bit flags)
     * @param controlType the kind of input of the field (e.g. 0 text, 1 text area, 2 selection)
     * @param typeId the type of the list of values of a selection, -1 for none
     */
    public FormField( String field, String value, String displayValue, String description, String image, int options, int controlType,
                      int typeId )
    {
        this.field = field;
        this.value = value;
        this.displayValue = displayValue;
        this.description = description;
        this.image = image;
        this.options = options;
        this.controlType = controlType;
        this.typeId = typeId;
    }

    /** @return the name of the ticket field */
    public String getField()
    {
        return field;
    }

    /** @return the value as text, can be null */
    public String getValue()
    {
        return value;
    }

    /** @param value the value as text */
    public void setValue( String value )
    {
        this.value = value;
    }

    /** @return the options (bit flags) */
    public int getOptions()
    {
        return options;
    }

    /** @param option the option bits to set */
    public void addOption( int option )
    {
        options |= option;
    }

    /** @param option the option bits to clear */
    public void removeOption( int option )
    {
        options &= ~option;
    }
}
