package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * The field for the Client Details in the user management.
 */
public class FieldClientDetails extends UserField<String>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "clientdetails";

    /**
     * validate rejects values longer than this many characters.
     */
    private static final int MAX_VALUE_LENGTH = 1024;

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldClientDetails()
    {
        super( createSearchTag(), "" );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, new TextSearchTokenizer(), 600, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                // The label is looked up by KEY each time it is requested, not stored in the tag.
                return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
            }

        };
    }

    /**
     * The inherited checks run first. Then a null value, or one longer than MAX_VALUE_LENGTH
     * (1024), throws.
     */
    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
    }
}
