package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is the names the emails of
 * the operator that the operator typed ECO.
 *
 * @see FieldDescription
 */
public class ReaStepFieldEmailBCC extends ReaStepFieldNoFieldChange<String>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepemailbcc";

    /**
     * The default value
     */
    public final static String DEFAULT_EMPTY_VALUE = "";

    /**
     * The maximum number of characters the email content can have
     */
    public final static int MAX_VALUE_LENGTH = 1023;

    /**
     * Creates a new instance
     */
    public ReaStepFieldEmailBCC()
    {
        // The default value is an empty string instead null, as it is possible that the user does not type values for
        // the CC or BCC
        super( KEY, DEFAULT_EMPTY_VALUE );
    }


    /**
     * Null is turned into the empty default before the base method runs, so the base method only
     * ever gets a non-null value here.
     */
    @Override
    public String getValidOrDefaultValue( String value, GUID reaStepId )
    {
        // by default the getValidOrDefaultValue will not allow NULL values.
        // As the CC and BCC fields are optional, NULL must be allowed.
        if( value == null )
        {
            return DEFAULT_EMPTY_VALUE;
        }

        return super.getValidOrDefaultValue( value, reaStepId );
    }


    @Override
    public void validate( String value )
    {
        // After the base checks, null is rejected and so is anything over 1023 characters. An
        // empty string passes, and that is how a BCC left empty is stored.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
    }
}
