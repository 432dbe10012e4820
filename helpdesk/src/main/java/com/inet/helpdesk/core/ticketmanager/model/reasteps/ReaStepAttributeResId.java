package com.inet.helpdesk.core.ticketmanager.model.reasteps;


/**
 * The ID of the resource (user group) of the step
 */
public class ReaStepAttributeResId extends ReaStepAttribute<Integer>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastepresid";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeResId()
    {
        super( KEY, Integer.valueOf( 0 ) );
    }

    @Override
    public Integer getValidOrDefaultValue( Integer value, com.inet.id.GUID entryID )
    {
        return value == null ? getDefaultValue() : value;
    }
}
