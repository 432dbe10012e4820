package com.inet.helpdesk.core.ticketmanager.model.operation;

import javax.annotation.Nonnull;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

/**
 * A step that an operation adds to a ticket.
 */
public interface OperationNewReaStep
{
    /**
     * @return the attributes of the new step
     */
    @Nonnull
    MutableReaStepAttributes getAttributes();

    /**
     * @return the fields of the new step
     */
    @Nonnull
    MutableReaStepData getFields();

    /**
     * @return the text of the new step
     */
    @Nonnull
    MutableReaStepText getText();

    /**
     * @param text the text of the new step, null for an empty text
     */
    void setText( MutableReaStepText text );

    /**
     * @return the ID of the new step
     */
    int getReaStepId();
}
