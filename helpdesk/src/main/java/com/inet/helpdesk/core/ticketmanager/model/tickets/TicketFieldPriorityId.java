/*
 * Defines the ticket's priority field, whose value is an integer priority id. The field type built
 * here is an integer select that takes its choices from this same object, so both the offered
 * options and the accepted ids come from PriorityManager. A value must first be a non-null,
 * non-negative integer and then an id that PriorityManager can resolve.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TicketFieldPriorityId extends TicketField<Integer> implements HasSelectOptions
{
    public static final String KEY = "priorityid";

    public TicketFieldPriorityId()
    {
        super( KEY, 60, FieldTypeFactory.custom() );
        setEnduserEditability( MandatoryFieldVO.MandatoryType.VISIBLE );
    }

    @Override
    public void setDefaultValue( Integer defaultPrio )
    {
        // Null is refused here instead of being stored, so a null never reaches the base class as
        // the default priority.
        if( defaultPrio == null )
        {
            throw new IllegalArgumentException(
                    "Prio cannot be null! If you are a developer, delete 'TicketFields' from persistence dir and restart server." );
        }
        super.setDefaultValue( defaultPrio );
    }

    @Nonnull
    @Override
    public FieldType<Integer> createFieldType()
    {
        // Passing this object as the options source ties the select's choices to getSelectOptions
        // below.
        return new FieldTypeSelect_Int( KEY, () -> getLabel(), this );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }

    @Override
    public void validateIsValidValue( Integer value )
    {
        super.validateIsValidValue( value );
        // An id that passes validate can still be unknown; the lookup result decides, and the next
        // call throws when no priority is found for the id.
        FieldVO field = PriorityManager.getInstance().get( value );
        BasicFieldValidation.throwIfFieldValueDoesNotExist( field, value, getLabel() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle masterTicket, TicketVOSingle slaveTicket )
    {
        // usually the master value is used (major election)
        return masterTicket;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // Unknown ids give null here instead of an exception, unlike validateIsValidValue.
        FieldVO field = PriorityManager.getInstance().get( fieldValue );
        return field != null ? field.getDisplayValue() : null;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return 3;
    }

    @Override
    public List<SelectOption> getSelectOptions( boolean includeDeleted )
    {
        // Each option's value is the priority id as text, e.g. id 7 becomes "7", and the options
        // keep the order in which PriorityManager returns them.
        List<PriorityVO> priorities = PriorityManager.getInstance().getAll( !includeDeleted );
        List<SelectOption> options = new ArrayList<>( priorities.size() );
        priorities.forEach(
                fieldVO -> options.add( new SelectOption( String.valueOf( fieldVO.getId() ), fieldVO.getDisplayValue() ) ) );
        return options;
    }

}
