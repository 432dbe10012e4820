package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is the file names the operator
 * attached to the email as string
 *
 * @see FieldDescription
 */
public class ReaStepFieldEmailIn extends ReaStepFieldNoFieldChange<String>
{
    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepemailin";

    /**
     * A default, represents an empty
     */
    public final static String DEFAULT_EMPTY_VALUE = "";

    /**
     * Creates a new instance
     */
    public ReaStepFieldEmailIn()
    {
        // there can be an empty string as value that represents if the
        // attachment(s) were empty
        super( KEY, DEFAULT_EMPTY_VALUE );
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID reaStepId )
    {
        // by default the getValidOrDefaultValue will not allow NULL values.
        // As this field is optional, NULL must be allowed.
        if( value == null )
        {
            // A missing attachment list is stored as the empty string, never as null.
            return DEFAULT_EMPTY_VALUE;
        }

        return super.getValidOrDefaultValue( value, reaStepId );
    }


    @Override
    public void validate( String value )
    {
        // The attachment names must not be null and may have at most 100 characters. A longer list
        // fails validation and is not cut down.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 100 );
    }
}
