package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;

import javax.annotation.Nonnull;

/**
 * Superclass of all fields using a predefined list of values in an integer field.
 */
public abstract class AssetField_Select_Int extends AssetField_Select<Integer>
{
    /**
     * @param key      the name of this field
     * @param def      the default value of this field
     * @param sortPrio the sortPrio for this field
     */
    public AssetField_Select_Int( String key, Integer def, int sortPrio )
    {
        super( key, def, sortPrio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull FieldType<Integer> createFieldType()
    {
        // The raw cast adapts FieldTypeSelect_Int to FieldType<Integer>. The label is passed as a
        // supplier, so getLabel() is read on each call, and this field supplies the options.
        return (FieldType)new FieldTypeSelect_Int( getKey(), () -> getLabel(), this );
    }
}
