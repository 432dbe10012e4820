package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The lump sum of the step
 */
public class ReaStepAttributeLumpSum extends ReaStepAttribute<Double>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reasteplumpsum";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeLumpSum()
    {
        super( KEY, Double.valueOf( 0 ) );
    }

    @Override
    public void validate( Double value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
