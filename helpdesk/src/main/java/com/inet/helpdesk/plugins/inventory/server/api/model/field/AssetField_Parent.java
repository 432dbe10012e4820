/*
 * Stores a reference to a parent asset as a GUID. Validation accepts only a null GUID or the GUID
 * of an existing asset. Display text is the parent's name, or a localized placeholder when the
 * parent no longer exists or the caller may not read it. Values come from GUID strings, either
 * typed or indexed, and the field offers no edit information, so it cannot be edited through the
 * generic edit path.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.FieldValidationException;

/**
 * Asset field referencing the parent asset. It has no edit information.
 */
public class AssetField_Parent extends AssetFieldWithDefinition<GUID>
{

    public AssetField_Parent( String fieldKey, int sortPrio )
    {
        // The GUID is declared with the plain text settings type.
        super(fieldKey, null, sortPrio, FieldSettingsType.TYPE_TEXT, FieldTypeFactory.auto());
    }

    @Override
    public void validateRealValue( GUID parentID ) throws FieldValidationException
    {
        // A null parent means the asset is top level and is always valid.
        if( parentID != null && AssetManager.getInstance().getAsset( parentID ) == null )
        {
            throw new FieldValidationException( "No device exists for given parent id: " + parentID );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( GUID value )
    {
        try
        {
            // getAsset can throw AccessDeniedException for an asset the caller may not see, which
            // is handled below.
            final AssetView asset = AssetManager.getInstance().getAsset( value );
            if( asset == null )
            {
                // A null result is treated as a deleted parent.
                return AssetManager.MSG.getMsg( "device.field.deletedAsset" );
            }
            else
            {
                return asset.getName();
            }
        }
        catch( AccessDeniedException ex )
        {
            return AssetManager.MSG.getMsg( "device.field.unaccessibleAsset" );
        }
    }

    @Override
    public GUID valueOf( String stringRepresentation )
    {
        return GUID.valueOf( stringRepresentation );
    }

    @Override
    public FieldEditInformation<GUID> getEditInformation()
    {
        return null;
    }

    @Override
    public GUID getValueFromIndexedValue(Object indexedValue)
    {
        // A missing index entry maps to no parent.
        if(indexedValue == null)
        {
            return null;
        }
        // Indexed values are expected to be the GUID's string form, and the cast fails for any
        // other type.
        return GUID.valueOf( (String)indexedValue );
    }
}
