package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PhoneNumberTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * The field for the Telephone in the user management.
 */
public class FieldTelephone extends UserField<String>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "telephone";

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldTelephone()
    {
        super( createSearchTag(), "" );
    }

    private static SearchTag createSearchTag()
    {
        // Uses a phone-number tokenizer instead of the text tokenizer the other string fields use.
        return new SearchTag( KEY, new PhoneNumberTokenizer(), 800, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
            }
        };
    }

    /**
     * A null input returns the empty string, matching the constructor default.
     */
    @Override
    public String getValidOrDefaultValue( String value, GUID groupID )
    {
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
        // The limit is 50 characters. Null also throws.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
    }
}
