package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketField;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Fields that can be used for manual input or add on fields for integrations.
 */
public class TicketFieldOpenField<T> extends CustomTicketField<T>
{
    /**
     * Key to address the field
     */
    public static final String KEY_ONE = "custom1";

    /**
     * Key to address the field
     */
    public static final String KEY_TWO = "custom2";

    /**
     * Key to address the field
     */
    public static final String KEY_THREE = "custom3";

    /**
     * Key to address the field
     */
    public static final String KEY_FOUR = "custom4";

    /**
     * Key to address the field
     */
    public static final String KEY_FIVE = "custom5";

    /**
     * Key to address the field
     */
    public static final String KEY_SIX = "custom6";

    /**
     * Key to address the field
     */
    public static final String KEY_SEVEN = "custom7";

    /**
     * Key to address the field
     */
    public static final String KEY_IDENTIFIER = "identifier";

    /**
     * Set once in the constructor from the key.
     */
    private final int maxLength;

    /**
     * Creates an field.
     *
     * @param key the key for the field
     */
    public TicketFieldOpenField( String key, GenericFieldSetting genericFieldSetting)
    {
        super( key, genericFieldSetting );

        // Only the listed keys are accepted. Any other key throws UnsupportedOperationException.
        switch( key )
        {
            case KEY_ONE:
            case KEY_TWO:
            case KEY_THREE:
            case KEY_FOUR:
                maxLength = 255;
                break;
            case KEY_FIVE:
                // custom5 has no practical length limit.
                maxLength = Integer.MAX_VALUE;
                break;
            case KEY_SIX:
            case KEY_SEVEN:
                maxLength = 100;
                break;
            case KEY_IDENTIFIER:
                maxLength = 255;
                break;
            default:
                throw new UnsupportedOperationException( key );
        }
    }

    /**
     * @return The allowed length for the field
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    @Override
    public T getValidOrDefaultValue( T value, GUID entryID )
    {
        // Passes the value straight to the supertype without any extra handling.
        return super.getValidOrDefaultValue( value, entryID );
    }

    @Override
    public void validate( T value )
    {
        super.validate( value );
        // Only String values are length-checked. Values of other types pass with no limit. The
        // effective limit is 245 for 255, 90 for 100, and Integer.MAX_VALUE - 10 for custom5.
        if(value != null && value instanceof String)
        {
            // keep 10 characters below the maximum length
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, maxLength - 10 );
        }
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Slave tickets keep their own value.
        return slave;
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( T oldFieldValue,
                                                               T newFieldValue,
                                                               MutableReaStepData additionalReaStepData,
                                                               OperationChangedTicket ticket )
    {
        // only create a rea step if at least one of the values is set and not a blank string
        if( (oldFieldValue != null && (!(oldFieldValue instanceof String) || !((String)oldFieldValue).isBlank()))
            || (newFieldValue != null && (!(newFieldValue instanceof String) || !((String)newFieldValue).isBlank())) )
        {
            // A non-null value that is not a String always creates a step, whatever its content.
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
        }
        // Null means no rea step is recorded.
        return null;
    }

}
