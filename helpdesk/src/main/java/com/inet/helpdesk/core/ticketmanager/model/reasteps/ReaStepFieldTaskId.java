package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is the task id of an task related
 * to the reastep
 *
 * @see FieldDescription
 */
public class ReaStepFieldTaskId extends ReaStepFieldNoFieldChange<GUID>
{
    /**
     * The key (name) of the field
     */
    private final static String KEY = "reasteptaskid";

    /**
     * Creates a new instance
     */
    public ReaStepFieldTaskId()
    {
        super( KEY );
    }

    @Override
    public GUID copyValue( GUID value )
    {
        if( value == null )
        {
            return null;
        }
        return GUID.valueOf( value.toString() );
    }
}
