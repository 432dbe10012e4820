package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is the actionlabel
 * of the performed step.
 *
 * @see FieldDescription
 */
public class ReaStepFieldActionLabel extends ReaStepField<String>
{
    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepactionlabel";

    /**
     * Creates a new instance
     */
    public ReaStepFieldActionLabel()
    {
        // This extends ReaStepField directly, so a change of the action label does produce a field
        // change reastep.
        super( KEY );
    }

}
