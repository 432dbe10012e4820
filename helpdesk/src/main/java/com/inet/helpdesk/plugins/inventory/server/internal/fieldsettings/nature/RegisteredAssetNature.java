/*
 * Adapts an asset field definition to the field-settings nature API. The field's display type
 * becomes the nature type, and the definition is handed back unchanged. Select options are offered
 * only when the field is an AssetField_Select.
 */
package com.inet.helpdesk.plugins.inventory.server.internal.fieldsettings.nature;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;

import java.util.Collections;
import java.util.List;

/**
 * A nature implementation for an asset field
 *
 */
public class RegisteredAssetNature extends RegisteredNature<AssetFieldWithDefinition<?>>
{

    private AssetFieldWithDefinition<?> registeredField;

    /**
     * @param registeredField the field
     */
    public RegisteredAssetNature( AssetFieldWithDefinition<?> registeredField )
    {
        this.registeredField = registeredField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SelectOption> getSelectOptions( String filter, GenericFieldSetting settings )
    {
        if( registeredField instanceof AssetField_Select )
        {
            // Fetches the options with a null first argument, the caller's filter and the fixed
            // bounds 0 and 1000, and returns only the option list of the result.
            SelectOptionResult options = ((AssetField_Select)registeredField).getOptions( null, filter, 0, 1000 );
            return options.getOptions();
        }
        // Fields of any other kind offer no options.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldSettingsType getType()
    {
        return getTypeForDefinition( registeredField );
    }

    /**
     * Shared by getType and by callers that hold only a definition; a definition without a display
     * type cannot be used as a nature.
     */
    public static FieldSettingsType getTypeForDefinition( AssetFieldWithDefinition<?> definition )
    {
        FieldSettingsType displayType = definition.getDisplayType();
        if( displayType == null )
        {
            throw new IllegalArgumentException( "unsupported type:" + definition.getClass().getName() );
        }
        return displayType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AssetFieldWithDefinition<?> getDefinition()
    {
        return registeredField;
    }
}
