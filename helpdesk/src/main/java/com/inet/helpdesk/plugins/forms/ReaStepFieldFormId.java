/*
 * Declares the one reaction-step field, under the key reastepformid, that holds a GUID value. The
 * constructor is private, so the shared instance is the only one.
 */
package com.inet.helpdesk.plugins.forms;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.id.GUID;

/**
 * ReaStepFieldFormId, contains the key for reastepformid
 *
 */
public class ReaStepFieldFormId extends ReaStepField<GUID>
{
    /**
     * Key to identify the field
     */
    public static final String KEY = "reastepformid";

    /**
     * Singleton
     */
    public static final ReaStepFieldFormId INSTANCE = new ReaStepFieldFormId();

    private ReaStepFieldFormId(  )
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

        // Makes the copy by parsing the value's string form back into a GUID.
        return GUID.valueOf( value.toString() );
    }
}
