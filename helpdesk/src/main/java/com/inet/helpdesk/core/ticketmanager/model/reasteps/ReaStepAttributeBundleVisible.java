package com.inet.helpdesk.core.ticketmanager.model.reasteps;


/**
 * Whether the step is shown in the master ticket of a bundle
 */
public class ReaStepAttributeBundleVisible extends ReaStepAttribute<Boolean>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastepbundlevisible";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeBundleVisible()
    {
        super( KEY, Boolean.TRUE );
    }

    @Override
    public Boolean getValidOrDefaultValue( Boolean value, com.inet.id.GUID entryID )
    {
        return value == null ? getDefaultValue() : value;
    }
}
