package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.Map;

/**
 * The description of a device field.
 * 
 */
@JsonData
public class DeviceFieldDescription
{

    private String key;

    private String displayType;

    private String displayName;

    private String description;

    private Map<String, String> additionalProperties;

    /**
     * The group the field belongs to, as a localized key.
     */
    private LocalizedKey fieldGroup;

    private boolean disabled;

    /**
     * Defaults to false and is not a constructor parameter. Only setAdditionalGroupField changes
     * it.
     */
    private boolean additionalGroupField = false;

    /**
     * Create the instance with all required fields.
     * 
     * @param key the current key
     * @param displayType the current display type
     * @param displayName the current localized key
     * @param description the current localized description
     * @param additionalProperties additional properties, e.g. a list of options
     * @param fieldGroup the group of the field
     * @param disabled if the field is disabled
     */
    public DeviceFieldDescription( String key,
                                   String displayType,
                                   String displayName,
                                   String description,
                                   Map<String, String> additionalProperties,
                                   LocalizedKey fieldGroup,
                                   boolean disabled )
    {
        this.key = key;
        this.displayType = displayType;
        this.displayName = displayName;
        this.description = description;
        this.additionalProperties = additionalProperties;
        this.fieldGroup = fieldGroup;
        this.disabled = disabled;
    }

    /**
     * @return the key of the field.
     */
    public String getKey()
    {
        return key;
    }

    /**
     * sets the disabled property
     * 
     * @param disabled if the field is disabled
     */
    public void setDisabled( boolean disabled )
    {
        this.disabled = disabled;
    }

    /**
     * Sets the "additionalGroupField" property
     * 
     * @param additionalGroupField if this field is an additional field
     */
    public void setAdditionalGroupField( boolean additionalGroupField )
    {
        this.additionalGroupField = additionalGroupField;
    }

    /**
     * Every field, including disabled and additionalGroupField, takes part in hashCode and equals.
     * Two descriptions of the same key therefore differ once one of them is disabled.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (additionalGroupField ? 1231 : 1237);
        result = prime * result + ((additionalProperties == null) ? 0 : additionalProperties.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + (disabled ? 1231 : 1237);
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((displayType == null) ? 0 : displayType.hashCode());
        result = prime * result + ((fieldGroup == null) ? 0 : fieldGroup.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Exact class comparison, so a subclass instance never equals a base instance.
        if( getClass() != obj.getClass() )
            return false;
        DeviceFieldDescription other = (DeviceFieldDescription)obj;
        if( additionalGroupField != other.additionalGroupField )
            return false;
        if( additionalProperties == null )
        {
            if( other.additionalProperties != null )
                return false;
        }
        else if( !additionalProperties.equals( other.additionalProperties ) )
            return false;
        if( description == null )
        {
            if( other.description != null )
                return false;
        }
        else if( !description.equals( other.description ) )
            return false;
        if( disabled != other.disabled )
            return false;
        if( displayName == null )
        {
            if( other.displayName != null )
                return false;
        }
        else if( !displayName.equals( other.displayName ) )
            return false;
        if( displayType == null )
        {
            if( other.displayType != null )
                return false;
        }
        else if( !displayType.equals( other.displayType ) )
            return false;
        if( fieldGroup == null )
        {
            if( other.fieldGroup != null )
                return false;
        }
        else if( !fieldGroup.equals( other.fieldGroup ) )
            return false;
        if( key == null )
        {
            if( other.key != null )
                return false;
        }
        else if( !key.equals( other.key ) )
            return false;
        return true;
    }

}
