package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is displayname of the opertor.
 *
 * @see FieldDescription
 */
public class ReaStepFieldDisplayName extends ReaStepFieldNoFieldChange<String>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepdisplayname";

    /**
     * Creates a new instance
     */
    public ReaStepFieldDisplayName()
    {
        // There is no default, so the display name may stay null.
        super( KEY, null );
    }


    @Override
    public void validate( String value )
    {
        super.validate( value );

        // Null skips only the length check. A name over 255 characters fails validation and is not
        // shortened.
        if( value != null )
        {
            // do not make the exception little bit longer as a long display name is an issue of the internal data
            // usersandgroups validates the display name
            BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
        }
    }
}
