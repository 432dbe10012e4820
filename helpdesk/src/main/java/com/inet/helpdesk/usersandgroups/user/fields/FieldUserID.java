/*
 * Integer user id field with no default value, kept out of text search with search priority 0.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * {@link UserField} of ID for HD Users
 *
 */
public class FieldUserID extends HDUserField<Integer>
{
    /**
     * Key for this field
     */
    public static final String KEY = "usrid";

    /**
     * Create this field
     */
    public FieldUserID()
    {
        super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ).withSearchPrio( 0 ).withShowInTextSearch( false ) );
    }

    @Override
    public Integer getValueForPrivilegedUser()
    {
        // Privileged users get the largest int as their id.
        return Integer.MAX_VALUE;
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Null skips the check, and this guard also keeps the unboxing cast below from failing.
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( (int)value );
        }
    }

}
