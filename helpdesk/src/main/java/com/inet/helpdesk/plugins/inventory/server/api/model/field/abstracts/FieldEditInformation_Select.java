/*
 * Lets a select field be edited on the client by exchanging whole SelectOption objects as JSON.
 * serializeValue sends the option that matches the current value, and updateAssetData reads such
 * an option back and stores its value.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Select implementation of the {@link FieldEditInformation}.
 *
 * @param <VALUE> select type
 */
public class FieldEditInformation_Select<VALUE> extends FieldEditInformation<VALUE>
{

    /**
     * Create a new edit information
     *
     * @param field the field this edit info is for
     */
    public FieldEditInformation_Select( AssetField_Select<VALUE> field )
    {
        super( field );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String serializeValue( @Nullable AssetView ticketData )
    {
        // The cast holds because the constructor only accepts an AssetField_Select. getValue uses
        // the default when ticketData is null, and it returns null when no option's value equals
        // the field's string form.
        SelectOption selectOption = ( (AssetField_Select<?>)field ).getValue( ticketData );

        // A value with no matching option still becomes a JSON object, with a null value and an
        // empty label, so the client always gets the same shape.
        return selectOption == null ? new Json().toJson( new SelectOption( null, "" ) ) : new Json().toJson( selectOption );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAssetData( @Nonnull MutableAssetData assetData, @Nullable String value )
    {
        // Null or empty input leaves the asset unchanged.
        if( !StringFunctions.isEmpty( value ) )
        {
            SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
            if( selectOption != null )
            {
                // Only the option's value string is converted through valueOf; its label is
                // ignored.
                assetData.put( field, field.valueOf( selectOption.getValue() ) );
            }
        }
    }
}
