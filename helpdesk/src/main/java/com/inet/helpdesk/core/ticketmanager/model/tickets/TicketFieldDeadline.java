package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

/**
 * The field containing the deadline for the ticket
 */
public class TicketFieldDeadline extends TicketField<Long>
{
    /**
     * The key used to address this field
     */
    public static final String KEY = "deadline";

    /**
     * Creates a new {@link TicketFieldDeadline} instance
     */
    public TicketFieldDeadline()
    {
        // The default is null even though the field type is built with null support turned off.
        super(KEY, null, FieldTypeFactory.auto().withNullSupported( false ));
    }

    @Override
    public void validate( Long value )
    {
        // Only the base validation runs, so any long value is accepted.
        super.validate( value );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The deadline of a slave matches the one of the master.
        return master;
    }

    @Override
    public String valueToString( Long fieldValue )
    {
        // The long value is shown in the long date-time format.
        return DateTimeUtils.dateTimeToLongFormat( fieldValue );
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -17;
    }

    @Override
    public String getLabel()
    {
        // The label is the static display name for the key.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }
}
