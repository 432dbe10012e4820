package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;

import javax.annotation.Nullable;

/**
 * Value holder class for rea step text value and the action id of the step.
 * @param text The text to index in the reasteptext field.
 * @param actionID The action ID of the reaStep.
 */
public record ReaStepIndexData(
    ReaStepTextVO text,
    Integer actionID
) {
    /**
     * A null rea step gives a null actionID, so text can be indexed without an action.
     */
    public ReaStepIndexData( ReaStepTextVO text, @Nullable ReaStepVO reaStep ){
        this( text, reaStep == null ? null : reaStep.getActionID() );
    }
}
