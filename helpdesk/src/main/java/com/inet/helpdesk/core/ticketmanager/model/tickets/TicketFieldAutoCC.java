/*
 * Defines the hidden ticket field that holds automatic CC recipients as text. Values are
 * normalized into one address per line on defaulting. The same normalization runs during
 * validation, where each line is checked as an email address after an optional display name is
 * stripped. Master and slave tickets each keep their own value. A change step is recorded only
 * when the old or the new value has non-blank content.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAutoCC;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import javax.annotation.Nullable;

/**
 * Field for sending an automated cc for the ticket.
 */
public class TicketFieldAutoCC extends TicketField<String>
{
    /**
     * Key to address the field
     */
    public static final String KEY = "autocc";

    /**
     * The default value if there is no value.
     */
    public static final String DEFAULT_EMPTY_IDENTIFIER = "";

    /**
     * Creates a new {@link TicketFieldAutoCC} instance
     */
    public TicketFieldAutoCC()
    {
        // The empty string is the default. The field is hidden from end users, so only other code
        // paths set it.
        super(KEY, DEFAULT_EMPTY_IDENTIFIER, FieldTypeFactory.auto());
        setEnduserEditability(MandatoryFieldVO.MandatoryType.HIDDEN);
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID entryID )
    {
        // A null value is replaced by the empty default. The normalization helper is never called
        // with null.
        if (value == null)
        {
            return DEFAULT_EMPTY_IDENTIFIER;
        }
        // Non-null values skip the parent's defaulting and are returned in the normalized,
        // one-entry-per-line form.
        return TicketFieldDefinitionAutoCC.normalizeEmailAddressesIntoLinesPreservingFormat(value);
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The slave's own CC list is used rather than copying the master's.
        return slave;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        // A fixed action id that tags history steps recording changes to this field.
        return -29;
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        if(value != null)
        {
            // The 1023-character limit is checked on the raw input, before normalization changes
            // its layout.
            BasicFieldValidation.throwIfLengthExceedsLimit( value, 1023 );
            String normalized = TicketFieldDefinitionAutoCC.normalizeEmailAddressesIntoLinesPreservingFormat(value);
            for ( String line : normalized.split("\n"))
            {
                // A line shaped like "Name <local@domain> rest" is cut down to the text between
                // the angle brackets. A line that does not match, including one starting directly
                // with "<", is passed on unchanged.
                String tocheck = line.replaceAll( "[^<]+<([^>@]+@[^>]+)>.*", "$1" );
                EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses( tocheck );
            }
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
            // For example, old null and new "  " yield no step, while old "" and new "x" delegate
            // to the parent.
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
        }
        return null;
    }
}
