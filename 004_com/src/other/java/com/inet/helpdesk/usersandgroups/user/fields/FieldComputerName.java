/*
 * Defines the user-management field holding a user's computer name as a string that defaults to
 * empty and is indexed for search with a text tokenizer. A null passed to getValidOrDefaultValue
 * becomes an empty string instead of reaching the base class, and validate rejects null and any
 * value longer than 255 characters.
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
 * The field for the Computer Name in the user management.
 */
public class FieldComputerName extends UserField<String>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "computername";

    /**
     * Upper bound used by validate: 255 characters pass, while 256 are rejected.
     */
    private static final int MAX_VALUE_LENGTH = 255;

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldComputerName()
    {
        super( createSearchTag(), "" );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, new TextSearchTokenizer(), 650, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_COMPUTER_NAME );
            }
        };
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID groupID )
    {
        // Null returns "" at once, so the base lookup never receives null and the result matches
        // the empty default.
        if( value == null )
        {
            return "";
        }
        return super.getValidOrDefaultValue( value, groupID );
    }

    @Override
    public void validate( String value )
    {
        // The base checks run first, then the null check, then the length limit.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
    }
}
