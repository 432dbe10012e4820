/*
 * Defines the ticket field that holds an ITIL id, defaulting to 0. A custom select type lists
 * every entry from ItilManager. Validation requires a non-null, non-negative value that exists in
 * the manager. The manager also supplies the display text. A slave ticket takes the value from the
 * master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Field containing the itil id for the ticket
 */
public class TicketFieldItilId extends TicketField<Integer> implements HasSelectOptions
{
    /**
     * Key to address the field
     */
    public static final String KEY = "itilid";
    /**
     * Creates a new {@link TicketFieldItilId} instance
     */
    public TicketFieldItilId()
    {
        // The default 0 is an Integer constant, so the field never starts out null.
        super( KEY, 0, FieldTypeFactory.custom() );
    }

    @Nonnull
    @Override
    public FieldType<Integer> createFieldType()
    {
        return new FieldTypeSelect_Int( KEY, this::getLabel, this );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Null is rejected. Zero passes this check, and negatives fail.
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }

    @Override
    public void validateIsValidValue( Integer value )
    {
        super.validateIsValidValue( value );
        // Existence is checked for every value, including 0.
        BasicFieldValidation.throwIfFieldValueDoesNotExist( ItilManager.getInstance().get( value ),
                                                            value,
                                                            getLabel() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Slave tickets show the master's value for this field.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // Returns null when no ITIL entry exists for the id.
        FieldVO oldCategoryVO = ItilManager.getInstance().get( fieldValue );
        if ( oldCategoryVO != null )
        {
            return oldCategoryVO.getDisplayValue();
        }
        return null;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -15;
    }

    @Override
    public List<SelectOption> getSelectOptions(boolean includeDeleted) {
        // Unlike the category and classification fields, the options come from a list of value
        // objects, so they keep the list's order. Each option uses the entry's id as text and its
        // display value as the label.
        List<ItilVO> all = ItilManager.getInstance().getAll(!includeDeleted);
        List<SelectOption> list = new ArrayList<>(all.size());
        all.forEach((item) -> list.add(new SelectOption(String.valueOf(item.getId()), item.getDisplayValue())));
        return list;
    }
}
