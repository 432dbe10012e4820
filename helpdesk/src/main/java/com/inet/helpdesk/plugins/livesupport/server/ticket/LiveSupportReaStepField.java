package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;

/**
 * A field (attribute) in a ReaStep entry which contains the ID of the associated
 * LiveSupport entry
 */
public class LiveSupportReaStepField extends ReaStepField<Integer>{

    /**
     * The field key is fixed here, so every instance carries the same key.
     */
    public LiveSupportReaStepField() {
        super("livesupportreastepid");
    }
}
