package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The fields for the additional field 1-3 in the user me nagement.
 */
public class FieldLumpSum extends UserField<Double>
{
    /**
     * The first KEY to identify this field.
     */
    public static final String KEY_ONE = "lumpsum1";

    /**
     * The second KEY to identify this field.
     */
    public static final String KEY_TWO = "lumpsum2";

    /**
     * The third KEY to identify this field.
     */
    public static final String KEY_THREE = "lumpsum3";


    /**
     * Create the first additional user field.
     *
     * @return the new {@link FieldLumpSum}.
     */
    public static FieldLumpSum createFirst()
    {
        return new FieldLumpSum( KEY_ONE, 50 );
    }

    /**
     * Create the second additional user field.
     *
     * @return the new {@link FieldLumpSum}.
     */
    public static FieldLumpSum createSecond()
    {
        return new FieldLumpSum( KEY_TWO, 40 );
    }

    /**
     * Create the third additional user field.
     *
     * @return the new {@link FieldLumpSum}.
     */
    public static FieldLumpSum createThird()
    {
        return new FieldLumpSum( KEY_THREE, 30 );
    }


    /**
     * Only the three factory methods create instances, passing search index 50, 40 or 30. The
     * default value is 0.0.
     */
    private FieldLumpSum( String key, int index )
    {
        super( createSearchTag( key, index ), 0d );
    }

    private static SearchTag createSearchTag( final String key, int index)
    {
        // The Double value is indexed with a text tokenizer.
        return new SearchTag( key, new TextSearchTokenizer(), index, key, true )
        {
            @Override
            public String getDisplayName()
            {
                // The name is resolved through UserManager at call time, so it depends on the
                // field registered under this key at that moment.
                UserField<Object> field = UserManager.getInstance().getField( key );
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( field );
            }
        };
    }

    /**
     * After the inherited checks, a null value, a negative value, or one exceeding 1000.0 throws.
     */
    @Override
    public void validate( Double value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
        BasicFieldValidation.throwIfExceedsLimit( value, 1000.0 );
    }
}
