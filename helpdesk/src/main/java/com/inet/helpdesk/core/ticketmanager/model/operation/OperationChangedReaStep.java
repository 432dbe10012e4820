package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface represents a changed reaStep during the computation of a ticket operation.<br>
 * See also {@link TicketOperationModel}.
 *
 */
public interface OperationChangedReaStep {

    /**
     * Sets the text of the reaStep.
     *  
     * @param ticketText MutableReaStepText with the text to set.
     */
    void setText( MutableReaStepText ticketText);

    /**
     * If the text was changed this returns the corresponding text, otherwise this returns null 
     *  
     * @return DTO with new text, or null if text was not changed.
     */
    public @Nullable MutableReaStepText getText();

    /**
     * Returns the id of the reaStep.
     * 
     * @return The reaStep id.
     */
    public int getReaStepId();

    /**
     * Returns all changed fields
     * 
     * @return The changed fields.
     */
    public @Nonnull MutableReaStepData getChangedFields();

}
