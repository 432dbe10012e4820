/*
 * Declares an asset's image as a String field. Its label comes from the asset messages, and its
 * history entry records only the new value.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

/**
 * AssetFields for images of the asset
 */
public class AssetField_Image extends AssetField<String>
{

    public AssetField_Image( String fieldKey )
    {
        // The image value gets no search tag.
        super(fieldKey, null, FieldTypeFactory.auto().withoutSearchTag());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return AssetManager.MSG.getMsg( "device.field." + getKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createFieldChangeStepText(String oldValue, String newValue )
    {
        // The old value is ignored, and a removed image (null new value) is logged with an empty
        // string.
        return AssetManager.MSG.getMsg( "manager.history.updateImage", newValue == null ? "" : newValue );
    }
}
