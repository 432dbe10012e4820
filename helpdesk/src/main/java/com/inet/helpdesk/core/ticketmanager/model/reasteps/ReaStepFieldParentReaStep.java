package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * The id of the parent read step of this read step.
 *
 * @see FieldDescription
 */
public class ReaStepFieldParentReaStep extends ReaStepFieldNoFieldChange<Integer>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepparentreastep";

    /**
     * Creates a new instance
     */
    public ReaStepFieldParentReaStep()
    {
        super( KEY );
    }

    /**
     * Integer is immutable, so returning the same instance is a full copy, and null stays null.
     */
    @Override
    public Integer copyValue( Integer value )
    {
        // do not make a deep copy
        return value;
    }
}
