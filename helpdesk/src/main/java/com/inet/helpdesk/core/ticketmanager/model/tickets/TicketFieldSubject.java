/*
 * Defines the ticket subject, a plain string field. A null subject becomes the empty default
 * before the base class sees it. Validation requires a non-null value of at most 255 characters,
 * and for end users a slave ticket keeps its own subject.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

public class TicketFieldSubject extends TicketField<String>
{

    public static final String KEY = "subject";
    public static final String DEFAULT_EMPTY_SUBJECT = "";

    public TicketFieldSubject()
    {
        super( KEY, DEFAULT_EMPTY_SUBJECT, FieldTypeFactory.auto() );
        setEnduserEditability( MandatoryFieldVO.MandatoryType.VISIBLE );
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID changedByGUID )
    {
        // Null is answered directly with DEFAULT_EMPTY_SUBJECT instead of going through the base
        // class, so a missing subject ends up as the default.
        if( value == null )
        {
            return DEFAULT_EMPTY_SUBJECT;
        }
        return super.getValidOrDefaultValue( value, changedByGUID );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        // The limit counts string length, e.g. a 256-character subject is rejected and a
        // 255-character one passes.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle masterTicket, TicketVOSingle slaveTicket )
    {
        // usually the slave value is used (major election)
        return slaveTicket;
    }

    @Override
    public String valueToString( String fieldValue )
    {
        // The subject is its own display text; null stays null.
        return fieldValue;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -31;
    }

    @Override
    public String getLabel()
    {
        // The label is looked up by key among the static ticket field display names.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }
}
