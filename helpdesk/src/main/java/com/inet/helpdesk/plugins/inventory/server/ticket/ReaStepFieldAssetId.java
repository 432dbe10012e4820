package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldNoFieldChange;
import com.inet.id.GUID;

/**
 * This class provides a step field type for changed asset ids of which need an additional displayer: {@link AdditionalReaStepFieldDefinitionAssetId}.
 */
public class ReaStepFieldAssetId extends ReaStepFieldNoFieldChange<GUID> {

    /**
     * Key of this step field type, passed to the superclass.
     */
    private static final String KEY = "reastepassetid";

    /**
     * Constructor.
     */
    public ReaStepFieldAssetId() {
        super( KEY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID copyValue( GUID value )
    {
        if(value == null)
        {
            return null;
        }
        // The copy is rebuilt from the GUID's string form. Null stays null.
        return com.inet.id.GUID.valueOf(value.toString());
    }

}
