/*
 * Defines the ticket field that holds a category id, where null means no category. A custom select
 * type offers categories by their path names and adds a search operator that also matches
 * categories below the chosen one. An id of 0 is turned into null before defaulting, and
 * validation rejects 0 and negatives outright. Assigned ids must exist in CategoryManager, and the
 * display text is taken from the same manager. A slave ticket takes its category from the master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Field containing the categoryId of the ticket. null when the ticket has no category.
 */
public class TicketFieldCategoryId extends TicketField<Integer> implements HasSelectOptions
{
    /**
     * Key to address the field
     */
    public static final String KEY = "categoryid";

    /**
     * Creates a new {@link TicketFieldCategoryId} instance
     */
    public TicketFieldCategoryId()
    {
        // Null is the default, so a new ticket starts without a category. The custom factory means
        // the field type comes from createFieldType.
        super( KEY, null, FieldTypeFactory.custom() );
        // End users can see the category but, as far as this shows, not edit it.
        setEnduserEditability( MandatoryFieldVO.MandatoryType.VISIBLE );
    }

    @Nonnull
    @Override
    public FieldType<Integer> createFieldType()
    {
        // The field itself supplies the select options through getSelectOptions.
        return new FieldTypeSelect_Int( KEY, this::getLabel, this )
                                                                   {
                                                                       @Override
                                                                       public Set<FieldOperator> getSupportedOperators()
                                                                       {
                                                                           // The parent's operators are copied into a new set,
                                                                           // so adding IS_OR_IS_BELOW does not modify the set
                                                                           // the parent returned.
                                                                           Set<FieldOperator> supportedOperators =
                                                                               new HashSet<>( super.getSupportedOperators() );
                                                                           supportedOperators.add( FieldOperator.IS_OR_IS_BELOW );
                                                                           return supportedOperators;
                                                                       }
                                                                   };
    }

    @Override
    public Integer getValidOrDefaultValue( Integer value, GUID entryID )
    {
        // A stored 0 counts as "no category". For example, 0 becomes null, and null is then handed
        // to the parent's defaulting.
        if (value != null && value == 0)
        {
            value = null;
        }
        return super.getValidOrDefaultValue( value, entryID );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        if (value != null)
        {
            // Unlike defaulting, validation does not map 0 to null: an explicit 0 or a negative id
            // is rejected here.
            BasicFieldValidation.throwIfZero( value );
            BasicFieldValidation.throwIfNegative( value );
        }
    }

    @Override
    public void validateIsValidValue( Integer value )
    {
        super.validateIsValidValue( value );
        if (value != null)
        {
            // Null skips the lookup because no category is a legal state. Any other id must
            // resolve to a category.
            BasicFieldValidation.throwIfFieldValueDoesNotExist( CategoryManager.getInstance().get( value ),
                                                                value,
                                                                getLabel() );
        }
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The slave ticket is associated with the same category as the master ticket.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // Returns null when the id does not resolve to a category, so callers must handle a
        // missing text.
        CategoryVO oldCategoryVO = CategoryManager.getInstance().get( fieldValue );
        if ( oldCategoryVO != null )
        {
            return oldCategoryVO.getDisplayValue();
        }
        return null;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -26;
    }

    @Override
    public List<SelectOption> getSelectOptions(boolean includeDeleted) {
        // The manager receives the negation of includeDeleted. Each entry becomes an option whose
        // value is the id as text, whose label is the category path, and whose icon path ends with
        // the id. Options follow the map's iteration order.
        Map<Integer, String> pathNames = CategoryManager.getInstance().getAllPathNames(!includeDeleted);
        List<SelectOption> list = new ArrayList<>(pathNames.size());
        pathNames.forEach((key, path) -> list.add(new SelectOption(key.toString(), path, "images/data/4/" + key)));
        return list;
    }
}
