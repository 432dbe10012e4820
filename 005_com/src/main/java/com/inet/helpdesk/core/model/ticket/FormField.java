package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

/**
 * A field of the form of an action: the name of the ticket field, its value as text and its options (bit
 * flags, e.g. 1 and 2 for mandatory fields and 64 for HTML content). Serialized as JSON for the clients.
 */
@JsonData
public class FormField
{
    private String field;

    private String value;

    private int    options;

    /**
     * For the JSON deserialization
     */
    FormField()
    {
    }

    /**
     * @param field the name of the ticket field
     * @param value the value as text, can be null
     * @param options the options
     */
    public FormField( String field, String value, int options )
    {
        this.field = field;
        this.value = value;
        this.options = options;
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
