/*
 * Defines the department field of a user record: a string that defaults to empty, is indexed for
 * search through a text tokenizer, and takes its display name from the helpdesk department field.
 * A null passed to getValidOrDefaultValue yields "" without calling the base class, and validate
 * requires a non-null value of at most 100 characters.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * The field for the Department in the user management.
 */
public class FieldDepartment extends UserField<String>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "department";

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldDepartment()
    {
        super( createSearchTag(), "" );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, new TextSearchTokenizer(), 700, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_DEPARTMENT );
            }
        };
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID groupID )
    {
        // Null maps straight to the empty default and skips the base class lookup.
        if( value == null )
        {
            return "";
        }
        return super.getValidOrDefaultValue( value, groupID );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        // A 100-character department name passes, while 101 characters fail here.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 100 );
    }
}
