package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.fieldsettings.user.model.UserFieldCustom;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * {@link GenericField} for HD User in IT@Desk
 *
 */
public class UserFieldOpen<T> extends UserFieldCustom<T>
{

    /**
     * Key for the field.
     */
    public static final String KEY_ONE = "custom1";

    /**
     * Key for the field.
     */
    public static final String KEY_TWO = "custom2";

    /**
     * Key for the field.
     */
    public static final String KEY_THREE = "custom3";

    /**
     * Key for the field.
     */
    public static final String KEY_FOUR = "custom4";

    /**
     * Key for the field.
     */
    public static final String KEY_FIVE = "custom5";

    /**
     * Key for the field.
     */
    public static final String KEY_SIX = "custom6";

    /**
     * Key for the field.
     */
    public static final String KEY_DEPARTMENT = "department";

    /**
     * Create a field for a admin defined {@link GenericFieldSetting}.
     *
     * @param setting containing key and type.
     */
    public UserFieldOpen( GenericFieldSetting setting )
    {
        // The search priority must exist before super runs, so it is computed from the setting's
        // key by a static helper.
        super( setting, searchPrio( setting.getKey() ) );
    }

    /**
     * Department ranks highest at 700, then custom1 to custom6 from 500 down in steps of 10; any
     * other key gets 0.
     */
    private static int searchPrio( String key )
    {
        switch( key )
        {
            case KEY_ONE:
                return 500;
            case KEY_TWO:
                return 490;
            case KEY_THREE:
                return 480;
            case KEY_FOUR:
                return 470;
            case KEY_FIVE:
                return 460;
            case KEY_SIX:
                return 450;
            case KEY_DEPARTMENT:
                return 700;
            default:
                return 0;
        }
    }

    /**
     * Maximum string length per key: department 100, custom1 to custom5 255, custom6 1000; any
     * other key gets 0.
     */
    private int maxLength()
    {
        switch( getKey() )
        {
            case KEY_DEPARTMENT:
                return 100;
            case KEY_ONE:
            case KEY_TWO:
            case KEY_THREE:
            case KEY_FOUR:
            case KEY_FIVE:
                return 255;
            case KEY_SIX:
                return 1000;
            default:
                return 0;
        }
    }

    @Override
    public T getValidOrDefaultValue( T value, GUID userGUID )
    {
        // A null String value becomes "" here instead of going through the parent's handling.
        if( value == null && getValueType().equals( String.class ) )
        {
            return emptyString();
        }
        return super.getValidOrDefaultValue( value, userGUID );
    }

    @Override
    public void validate( T value )
    {
        super.validate( value );
        // Only String-typed fields get the null and length checks; other types rely on
        // super.validate alone.
        if( getValueType().equals( String.class ) )
        {
            BasicFieldValidation.throwIfNull( value );
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, maxLength() );
        }
    }

    /**
     * Check if a key is a field from HD
     * @param key the key from any field
     * @return true if the field is from HD
     */
    public static boolean isOpenField( String key )
    {
        // Same key set as both switches above; a new key has to be added in all three places.
        return KEY_ONE.equals( key ) || KEY_TWO.equals( key ) || KEY_THREE.equals( key ) || KEY_FOUR.equals( key ) || KEY_FIVE.equals( key )
            || KEY_SIX.equals( key ) || KEY_DEPARTMENT.equals( key );
    }

    /**
     * Get the label for a {@link GenericField}
     *
     * @return the name as {@link String}
     */
    public String getLabel()
    {
        String label = UserFieldSettingsManager.getInstance().getLabel( getKey() );
        return label != null ? label : HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( getKey() );
    }

    /**
     * Gets the value for this {@link GenericField}. If the default value is null and the type is String, return the
     * empty String.
     *
     * @return default value, may be empty String if nothing is set or null for other types
     */
    @Override
    public T getDefaultValue()
    {
        T value = super.getDefaultValue();
        // Matches getValidOrDefaultValue, so String fields never report null as their default.
        if( value == null && getValueType().equals( String.class ) )
        {
            value = emptyString();
        }
        return value;
    }

    private T emptyString()
    {
        // Unchecked cast; callers only reach it when the value type is String, so the cast holds.
        return (T)"";
    }
}
