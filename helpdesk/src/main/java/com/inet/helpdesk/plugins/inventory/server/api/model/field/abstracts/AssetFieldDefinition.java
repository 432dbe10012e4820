package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.http.servlet.ClientLocale;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A definition of an asset field.
 */
public interface AssetFieldDefinition extends ConfigurableField {
    
    /**
     * Get the type of the field.
     * 
     * @return the type of the field.
     */
    FieldSettingsType getDisplayType();
    
    /**
     * Get the value that should be shown for the field. Depending how the value is
     * to be shown this may not be the same value as the data type. 
     * 
     * @param device the device
     * @return the value	
     */
    @Nullable String getDisplayValue(AssetView device);
    
    /**
     * Get the description of the field.
     * 
     * @return the description
     */
    default String getDescription() {
        // The message key is "device.field.<key>.description", e.g. "device.field.os.description".
        // It is resolved in the calling thread's client locale.
        return AssetManager.MSG.getMsg_(ClientLocale.getThreadLocale(), "device.field." + getFieldKey() + ".description", true);//$NON-NLS-1$
    }
    /**
     * Get the display name for the field.
     * 
     * @return the display name of the field
     */
    default String getLabel() {
        // getLabelTranslationKey must build this same key "device.field.<key>" so both resolve to
        // the same text.
        String label = AssetFieldSettingsManager.getInstance().getLabel(getFieldKey());
        return label != null ? label : AssetManager.MSG.getMsg("device.field." + getFieldKey());//$NON-NLS-1$
    }
    /**
     * Get the translation key of the display name for the field.
     * 
     * @return the translation key of the display name of the field
     */
    default TranslationKey getLabelTranslationKey() {
        // Fixed to the "inventory" scope and the "en" language. Only the bundle base name and the
        // field key vary.
        return new TranslationKey("inventory", AssetManager.MSG.getBundle().getBaseBundleName(), "en", "device.field." + getFieldKey());//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
    
    /**
     * Get the icon (as URL to a local file) for a given value. 
     * 
     * @param value the value of the field 
     * @param maxSize max size of the icon in pixel
     * @return the icon as URL or <code>null</code>
     */
    default URL getIcon(String value, int maxSize) {
        return null;
    }
    
    /**
     * Get information that might be used when editing data.
     * @return the edit info 
     */
    default FieldEditInformation<?> getEditInformation() {
        // Null by default. Callers must handle definitions that have no edit information.
        return null;
    }
    
    /**
     * A list for additional properties for this field. 
     * 
     * @return non-null hashmap
     */
    public @Nonnull Map<String, String> getAdditionalProperties(); 
    
    /**
     * Types for which this field will be visible.
     * 
     * @return the types
     */
    public List<Integer> getVisibleIfTypeIs();
    
    /**
     * Set for which asset-type(s) this field will be visible.
     * 
     * @param allowedTypes a list with types for which this field will be visible.
     */
    public void setVisibleIfTypeIs(List<Integer> allowedTypes);
    
    /**
     * Check if this field is visible for the provided asset type.
     * 
     * @param assetTypeId an asset-type id
     * @return <code>true</code> if visible.
     */
    default boolean isVisibleInType(int assetTypeId) {
        // getVisibleIfTypeIs() must return a non-null list, or this throws NullPointerException.
        // The int is boxed to Integer, so contains matches by value.
        if(getVisibleIfTypeIs().contains(assetTypeId)) {
            return true;
        }
        // VISIBLE_TYPE_ANY acts as a wildcard, making the field visible for every asset type id.
        if(getVisibleIfTypeIs().contains(VISIBLE_TYPE_ANY)) {
            return true;
        }
        return false;
    }
    
    /**
     * Update the settings e.g. priority, label, etc. from the configuration entry. 
     */
    default void updateSettings() {
        
    }
    
    /**
     * Visible if type is "anything"
     */
    public static final int VISIBLE_TYPE_ANY = -2;
    
    
}
