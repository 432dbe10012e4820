/*
 * Defines the ticket's free-text identifier field. It defaults to the empty string, is tokenized
 * as mixed text for search, and is limited to 255 characters. Each ticket in a master/slave pair
 * keeps its own identifier. A history step is created only when the old or the new text is
 * non-blank.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.id.GUID;
import com.inet.search.tokenizers.MixedTextTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nullable;

/**
 * The field containing the identifier for the ticket
 */
public class TicketFieldIdentifier extends TicketField<String>
{
    /**
     * Key to address the field
     */
    public static final String KEY = "identifier";

    /**
     * The default id if there is no id.
     */
    public static final String DEFAULT_EMPTY_IDENTIFIER = "";

    /**
     * Creates a new {@link TicketFieldIdentifier} instance
     */
    public TicketFieldIdentifier()
    {
        // MixedTextTokenizer controls how identifier values are split for search indexing.
        super(KEY, DEFAULT_EMPTY_IDENTIFIER, FieldTypeFactory.auto().withTokenizer( new MixedTextTokenizer() ));
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID entryID )
    {
        // Null is mapped to the empty default without reaching the parent. Every other value goes
        // through the parent's defaulting.
        if (value == null)
        {
            return DEFAULT_EMPTY_IDENTIFIER;
        }
        return super.getValidOrDefaultValue( value, entryID );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The slave keeps its own identifier instead of inheriting the master's.
        return slave;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -27;
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        if(value != null)
        {
            // Null skips the length check. For example, a 256-character string fails while 255
            // characters pass.
            BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
        }
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( String oldFieldValue,
                                                               String newFieldValue,
                                                               @Nullable MutableReaStepData additionalReaStepData,
                                                               OperationChangedTicket ticket )
    {
        // only create a rea step if at least one of the values is not blank
        if( (oldFieldValue != null && !oldFieldValue.isBlank()) || (newFieldValue != null && !newFieldValue.isBlank()) )
        {
            // For example, old "" and new "  " produce no step, while old "A1" and new "" delegate
            // to the parent and record the clearing.
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
        }
        return null;
    }
}
