package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Whether the step has a text
 */
public class ReaStepAttributeHasText extends ReaStepAttribute<Boolean>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastephastext";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeHasText()
    {
        super( KEY, Boolean.FALSE );
    }

    @Override
    public void validate( Boolean value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
