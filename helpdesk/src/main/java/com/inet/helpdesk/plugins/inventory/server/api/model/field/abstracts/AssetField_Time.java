package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.model.FieldSettingsType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The inventory asset field for times.
 */
public class AssetField_Time extends AssetFieldWithConfigurableDefault<String>
{

    /**
     * @param key      the name of this field
     * @param def      the default value of this field
     * @param sortPrio the sortPrio for this field
     */
    public AssetField_Time( String key, String def, int sortPrio )
    {
        super( key, def, sortPrio, FieldSettingsType.TYPE_TIME, FieldTypeFactory.custom() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull FieldType<String> createFieldType()
    {
        // Times are kept as strings, and the raw cast adapts FieldTypeTime to FieldType<String>.
        // The label supplier calls getLabel() each time, so label changes are picked up after the
        // type is created.
        return (FieldType)new FieldTypeTime( getKey(), () -> getLabel() );
    }

    /**
     * Changes the default value for this field.
     * @param value default value
     */
    @Override
    public void setDefaultValue( @Nullable String value )
    {
        // Accepts null.
        setDefaultValueInField( value );
    }
}
