package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * The field for the User ID in the user management.
 */
public class FieldUserID extends UserField<Integer>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "usrid";


    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldUserID()
    {
        // The default is null, so a user has no ID until one is assigned.
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.Integer, 0, KEY, false );
    }

    /**
     * The maximum value is used as the ID for privileged users.
     */
    @Override
    public Integer getValueForPrivilegedUser()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Unlike the other fields, null is allowed here, which fits the null default. Only
        // negative IDs throw.
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value );
        }
    }
}
