package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;

/**
 * The ID of the user account that did the step, null if none
 */
public class ReaStepAttributeUserId extends ReaStepAttribute<GUID>
{

    /**
     * The attribute's key
     */
    public static final String KEY = "reastepuserid";

    /**
     * Creates the attribute
     */
    public ReaStepAttributeUserId()
    {
        super( KEY, null );
    }
}
