package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * A reastep field that isn't modified by operations. Actually for the read step operations all fields could be
 * modified. But then the values can be set that are in the ticket data fields. So don't just put here the ticket
 * fields. Within this field the {@link #createFieldChangeReaStep(Object, Object, OperationChangedTicket)} will return
 * null. That does not automatically add a read step for a field change of the reastep field entry.
 *
 * @param <VALUE> of the field (e.g. User)
 */
public class ReaStepFieldNoFieldChange<VALUE> extends ReaStepField<VALUE>
{

    /**
     * @param key of the field
     * @param defaultValue default value
     */
    public ReaStepFieldNoFieldChange( String key, VALUE defaultValue )
    {
        super( key, defaultValue );
    }

    /**
     * @param key of the field
     */
    public ReaStepFieldNoFieldChange( String key )
    {
        super( key );
    }

    /**
     * Returning null means a change of this field never adds its own reastep. Anyone who calls
     * createFieldChangeReaStep must therefore be ready for a null result.
     */
    @Override
    public OperationNewReaStep createFieldChangeReaStep( VALUE oldFieldValue, VALUE newFieldValue,
                                                         OperationChangedTicket ticket )
    {
        return null;
    }
}
