package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ID of the action of the step
 */
public class ReaStepAttributeActionId extends ReaStepAttribute<Integer>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastepactionid";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeActionId()
    {
        super( KEY, null );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
