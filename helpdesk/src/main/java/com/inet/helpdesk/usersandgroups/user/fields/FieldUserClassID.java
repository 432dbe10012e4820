/*
 * Defines the user field that stores a user's group as an integer id, defaulting to 0. Its select
 * field type takes its options from this field's getSelectOptions, and its search tag reads
 * id-to-name pairs from UserClassManager each time map data is requested.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * {@link UserField} for groups of IT@Desk
 */
public class FieldUserClassID extends HDUserField<Integer> implements HasSelectOptions
{
    /**
     * Key for this field
     */
    public static final String KEY = "groupid";

    private static final int DEFAULT_GROUP_ID = 0;

    /**
     * Create this field.
     */
    public FieldUserClassID()
    {
        super( KEY, DEFAULT_GROUP_ID, FieldTypeFactory.custom() );
    }

    @Override
    public @Nonnull FieldTypeSelect_Int createFieldType()
    {
        // Passes this as the option source, so the selectable values come from getSelectOptions.
        return new FieldTypeSelect_Int( KEY, this::getLabel, this )
        {
            @Override
            public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
            {
                return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( KEY, SearchDataType.IntegerMap, false, 850, labelProvider )
                {
                    @Override
                    public Map<Integer, String> getMapData()
                    {
                        // Looked up fresh on each call, so the search map follows later changes to
                        // the groups.
                        return UserClassManager.getInstance().getAllDisplayNames( false );
                    }
                } );
            }
        };
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        // The cast unboxes, so the null check on the line before must run first.
        BasicFieldValidation.throwIfNegative( (int)value );
    }

    @Override
    public List<SelectOption> getSelectOptions( boolean includeDeleted )
    {
        // The manager's flag is the inverse of includeDeleted; for example, includeDeleted false
        // passes true.
        List<UserClassVO> allUserClasses = UserClassManager.getInstance().getAll( !includeDeleted );

        // Each id becomes the option value as a decimal string, so id 3 yields "3" paired with
        // that group's display value.
        return allUserClasses.stream()
                             .map( c -> new SelectOption( c.getId() + "", c.getDisplayValue() ) )
                             .collect( Collectors.toList() );    }
}
