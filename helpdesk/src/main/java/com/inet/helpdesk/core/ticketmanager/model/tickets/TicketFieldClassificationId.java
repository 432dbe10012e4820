/*
 * Defines the ticket field that holds a classification id, with 0 as the default. A custom select
 * type lists classifications by their display names. Validation rejects null and negative values,
 * and the id must resolve in ClassificationManager. The same manager supplies the display text. A
 * slave ticket takes its classification from the master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Field containing the classificationId for the ticket
 */
public class TicketFieldClassificationId extends TicketField<Integer> implements HasSelectOptions
{
    /**
     * Key to address the field
     */
    public static final String KEY = "classificationid";

    /**
     * The default id.
     */
    public static final Integer DEFAULT_ID = 0;

    /**
     * Creates a new {@link TicketFieldClassificationId} instance
     */
    public TicketFieldClassificationId()
    {
        // Unlike the category field, the default here is 0 rather than null, so a value is always
        // expected.
        super(KEY, DEFAULT_ID, FieldTypeFactory.custom());
    }

    @Nonnull
    @Override
    public FieldType<Integer> createFieldType()
    {
        // The field itself supplies the select options through getSelectOptions.
        return new FieldTypeSelect_Int( KEY, this::getLabel, this );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Null is rejected and 0 is allowed. This differs from the category field, which rejects
        // 0.
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }

    @Override
    public void validateIsValidValue( Integer value )
    {
        super.validateIsValidValue( value );
        // No null guard is needed here, because validate already rejects null. Even the default 0
        // passes only if the manager returns an entry for it.
        BasicFieldValidation.throwIfFieldValueDoesNotExist( ClassificationManager.getInstance().get( value ),
                                                            value,
                                                            getLabel() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The slave ticket is associated with the same classification as the master ticket.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // Returns null when no classification exists for the id.
        FieldVO oldCategoryVO = ClassificationManager.getInstance().get( fieldValue );
        if ( oldCategoryVO != null )
        {
            return oldCategoryVO.getDisplayValue();
        }
        return null;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -28;
    }

    @Override
    public List<SelectOption> getSelectOptions(boolean includeDeleted) {
        Map<Integer, String> pathNames = ClassificationManager.getInstance().getAllAttributeDisplayNames(!includeDeleted);
        List<SelectOption> list = new ArrayList<>(pathNames.size());
        // Each option uses the id as its value and the display name as its label, without an icon.
        // Order follows the map's iteration.
        pathNames.forEach((key, path) -> list.add(new SelectOption(key.toString(), path)));
        return list;
    }
}
