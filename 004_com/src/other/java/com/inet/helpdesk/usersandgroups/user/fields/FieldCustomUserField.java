package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The fields for the additional field 1-6 in the user me nagement.
 */
public class FieldCustomUserField extends UserField<String>
{
    /**
     * The first KEY to identify this field.
     */
    public static final String KEY_ONE = "custom1";

    /**
     * The second KEY to identify this field.
     */
    public static final String KEY_TWO = "custom2";

    /**
     * The third KEY to identify this field.
     */
    public static final String KEY_THREE = "custom3";

    /**
     * The fourth KEY to identify this field.
     */
    public static final String KEY_FOUR = "custom4";

    /**
     * The fifth KEY to identify this field.
     */
    public static final String KEY_FIVE = "custom5";

    /**
     * The sixth KEY to identify this field.
     */
    public static final String KEY_SIX = "custom6";

    /**
     * Create the first additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createFirst()
    {
        return new FieldCustomUserField( KEY_ONE, 500, 255 );
    }

    /**
     * Create the second additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createSecond()
    {
        return new FieldCustomUserField( KEY_TWO, 490, 255 );
    }

    /**
     * Create the third additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createThird()
    {
        return new FieldCustomUserField( KEY_THREE, 480, 255 );
    }

    /**
     * Create the fourth additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createFourth()
    {
        return new FieldCustomUserField( KEY_FOUR, 470, 255 );
    }

    /**
     * Create the fifth additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createFifth()
    {
        return new FieldCustomUserField( KEY_FIVE, 460, 255 );
    }

    /**
     * Create the sixth additional user field.
     *
     * @return the new {@link FieldCustomUserField}.
     */
    public static FieldCustomUserField createSixth()
    {
        return new FieldCustomUserField( KEY_SIX, 450, 1000);
    }

    /**
     * Per-instance length limit: 255 characters for custom1 to custom5 and 1000 for custom6.
     */
    private final int maxLength;


    /**
     * Only the six factory methods create instances. Each passes its own key, a search index
     * falling from 500 to 450 in steps of 10, and its length limit.
     */
    private FieldCustomUserField( String key, int index, int maxLength )
    {
        super( createSearchTag( key, index ), "" );
        this.maxLength = maxLength;
    }

    /**
     * The tag captures key and uses it later to find the registered field for its label.
     */
    private static SearchTag createSearchTag( final String key, int index)
    {
        return new SearchTag( key, new TextSearchTokenizer(), index, key, true )
        {
            @Override
            public String getDisplayName()
            {
                // The name is resolved through UserManager at call time. The result therefore
                // depends on whatever field is registered under this key at that moment, not on
                // the instance that built the tag.
                UserField<Object> field = UserManager.getInstance().getField( key );
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( field );
            }
        };
    }

    /**
     * A null input returns the empty string, matching the constructor default, so the inherited
     * logic never receives null.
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

    /**
     * The length limit differs by instance. For example, a 300-character value passes custom6 but
     * throws for custom1.
     */
    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
    }
}
