package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.FieldValidationException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Edit information about this type. Sub classes can be used to handle different range of possible values.
 *
 * @param <VALUE> type
 */
@InternalApi
public class FieldEditInformation<VALUE>
{

    protected AssetFieldWithDefinition<VALUE> field;

    /**
     * Create a new edit information
     * @param field the field this edit info is for
     */
    public FieldEditInformation( AssetFieldWithDefinition<VALUE> field )
    {
        this.field = field;
    }

    /**
     * Return the value of the field encoded as string for client side. A field could return a String which is a JSON
     * representation or it can return a version that is possible to parse by the same edit information on the
     * {@link #updateAssetData(MutableAssetData, String)} call.
     *
     * @param ticketData the asset, if it is null then default value must be returned
     * @return Field value encoded as string.
     */
    @Nullable
    public String serializeValue( @Nullable AssetView ticketData )
    {
        // A null asset falls back to the field default, as the contract above requires.
        VALUE value = ticketData != null ? ticketData.getValue( field ) : field.getDefaultValue();
        return field.asString( value );
    }

    /**
     * Invoke this if a value for this {@link MutableAssetData} is updated from the client. The value is encoded as string of
     * {@link #serializeValue(AssetView)}.
     *
     * @param assetData the device data
     * @param value the new value for this field.
     */
    public void updateAssetData( @Nonnull MutableAssetData assetData, @Nullable String value )
    {
        // A null input leaves the asset unchanged; it does not clear the field.
        if( value != null )
        {
            VALUE val = (VALUE)field.valueOf( value );
            // A string that valueOf turns into null is also ignored, so this path can never store
            // null.
            if (val != null)
            {
                try
                {
                    assetData.put( field, val );
                }
                catch( FieldValidationException ex )
                {
                    // Validation failures are rethrown as ClientMessageException so the message
                    // reaches the client, with the original exception kept as cause.
                    throw new ClientMessageException( ex.getMessage(), ex );
                }
            }
        }
    }

    /**
     * If false the field could not be modified but only viewed by the user.
     *
     * @return if true the edit is enabled and a {@link MutableAssetData} instance is required for editing.
     */
    public boolean isEnabled()
    {
        // The default is always editable; subclasses return false for view-only fields.
        return true;
    }

}
