package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import javax.annotation.Nullable;

/**
 * An {@link AssetField} that can have icons.
 * 
 * @param <VALUE> the type of the field
 */
public interface AssetFieldWithIcon <VALUE> {

    /**
     * Get the filename of the icon, that should be shown for the value of the provided field. 
     * 
     * @param device the device to reeteive the icon from  
     * @param field the field of the device
     * @return a string representation of the icon to show or <code>null</code>
     */
    default @Nullable String getIconValue(AssetView device, AssetField<VALUE> field) {
        // An absent value short-circuits to null, so getIconValue(VALUE) only receives non-null
        // values from here.
        VALUE value = device.getValue(field);
        if(value == null){ 
            return null;
        }
        return getIconValue(value);
    }
    
    /**
     * Get the filename of the icon from the value of the field. 
     * 
     * @param value the value of the field to get the icon for
     * @return a string representation of the icon to show or <code>null</code>
     */
    default @Nullable String getIconValue(VALUE value) {
        // The default icon name is the value's toString, e.g. Boolean true gives "true".
        if(value != null){ 
            return value.toString(); 
        }
        return null;
    }
}
