package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ID of the ticket the step was created in (before bundling)
 */
public class ReaStepAttributeOrgBunId extends ReaStepAttribute<Integer>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reasteporgbunid";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeOrgBunId()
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
