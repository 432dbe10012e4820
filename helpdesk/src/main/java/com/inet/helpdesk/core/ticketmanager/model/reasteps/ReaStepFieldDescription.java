/*
 * Holds a step's one-line description as text that is never null and at most 255 characters.
 * getValidOrDefaultValue repairs a value before the parent's check: null becomes the empty text
 * and longer text is cut. validate rejects the same two cases by throwing.
 */
package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The description (one line summary) of a step
 */
public class ReaStepFieldDescription extends ReaStepFieldNoFieldChange<String>
{

    public final static String KEY = "reastepdescription";

    public final static String DEFAULT_EMPTY_VALUE = "";

    public final static int MAX_VALUE_LENGTH = 255;

    /**
     * Creates the field
     */
    public ReaStepFieldDescription()
    {
        super( KEY, DEFAULT_EMPTY_VALUE );
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID reaStepId )
    {
        if( value == null )
        {
            return DEFAULT_EMPTY_VALUE;
        }
        // A 300-character text keeps its first 255 characters and is returned at once, without the
        // parent's repair.
        if( value.length() > MAX_VALUE_LENGTH )
        {
            return value.substring( 0, MAX_VALUE_LENGTH );
        }
        return super.getValidOrDefaultValue( value, reaStepId );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
    }
}
