/*
 * Declares the asset's creation timestamp as a field stored as a Long and shown as a date, with a
 * label looked up from the asset messages by key.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

import javax.annotation.Nonnull;

/**
 * AssetFields which represent the creation of the Asset
 */
public class AssetField_CreationDate extends AssetField<Long>
{

    public AssetField_CreationDate( String fieldKey )
    {
        // The custom factory leaves type creation to createFieldType below.
        super(fieldKey, null, FieldTypeFactory.custom());
    }

    /**
     * Creates a date field type for this field.
     */
    public @Nonnull FieldType<Long> createFieldType()
    {
        // The raw cast lets the date type be returned as FieldType<Long>.
        return (FieldType)new FieldTypeDate( getKey(), this::getLabel, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // For a key such as "created" the message key is "device.field.created".
        return AssetManager.MSG.getMsg( "device.field." + getKey() );
    }
}
