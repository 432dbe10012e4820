package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nullable;

/**
 * Generic field for most default strings.
 */
public class AssetField_String extends AssetFieldWithConfigurableDefault<String>
{

    private int maxlength;

    /**
     * Generic constructor that will create a string with default type.
     *
     * @param key Key of the field
     * @param def Default value
     * @param sortPrio      the position of this field in a list
     * @param displayType Type of the field for display
     * @param maxlength maximum length of this string, used if the key has no fixed limit
     */
    public AssetField_String( String key, String def, int sortPrio, FieldSettingsType displayType, int maxlength )
    {
        super( key, def, sortPrio, displayType, FieldTypeFactory.auto() );
        // For keys custom1 to custom9, the maxlength argument is ignored: 1-3 get 50, 4-5 get 255,
        // and 6-9 get 100. A null key throws NullPointerException here.
        switch( key )
        {
            case "custom1":
            case "custom2":
            case "custom3":
                this.maxlength = 50;
                break;
            case "custom4":
            case "custom5":
                this.maxlength = 255;
                break;
            case "custom6":
            case "custom7":
            case "custom8":
            case "custom9":
                this.maxlength = 100;
                break;
            default:
                this.maxlength = maxlength;
                break;
        }
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        // Base validation runs first, and a null value skips the length check.
        if( value == null )
        {
            return;
        }

        // -1 means no length limit. Any other value is enforced, so 0 allows only the empty
        // string.
        if( maxlength != -1 )
        {
            BasicFieldValidation.throwIfLengthExceedsLimit( value, maxlength );
        }
    }

    /**
     * Changes the default value for this field.
     * @param value default value
     */
    @Override
    public void setDefaultValue( @Nullable String value )
    {
        setDefaultValueInField( value );
    }
}
