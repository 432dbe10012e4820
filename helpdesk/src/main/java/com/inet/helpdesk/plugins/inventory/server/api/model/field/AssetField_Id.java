/*
 * Declares the integer id of an asset as a field, with its label looked up from the asset messages
 * by key.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

/**
 * AssetFields which is the ID of and ASSET
 */
public class AssetField_Id extends AssetField<Integer>
{

    public AssetField_Id( String fieldKey )
    {
        // The id is excluded from full text search.
        super(fieldKey, null, FieldTypeFactory.auto().withShowInTextSearch( false ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // For key "id" the message key is "device.field.id".
        return AssetManager.MSG.getMsg( "device.field." + getKey() );
    }
}
