package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * Field for the import name.
 */
public class FieldImportName extends UserField<String>
{

    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "importname";

    /**
     * Inits the field with its key and an empty default value.
     */
    public FieldImportName()
    {
        // Built from the key alone, without a search tag, unlike the other fields in this package.
        super( KEY, "" );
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
