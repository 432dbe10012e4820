package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ID of the ticket the step belongs to
 */
public class ReaStepAttributeBunId extends ReaStepAttribute<Integer>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastepbunid";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeBunId()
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
