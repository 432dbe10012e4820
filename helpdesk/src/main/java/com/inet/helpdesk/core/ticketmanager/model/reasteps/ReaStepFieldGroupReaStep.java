package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * The id of the read step that groups this read step.
 *
 * @see FieldDescription
 */
public class ReaStepFieldGroupReaStep extends ReaStepFieldNoFieldChange<Integer>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepgroupreastep";

    /**
     * Creates a new instance
     */
    public ReaStepFieldGroupReaStep()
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
