/*
 * Models an asset's vendor as an integer id that is shown and edited as a select option built from
 * the vendor records that AssetVendorManager holds. Each lookup (options, current value,
 * validation, display text, icon and detail rows) goes to that manager with the stored id, so a
 * vendor the manager no longer returns stops resolving. The edit information inherited from the
 * select base class decodes a serialized option into a MutableAssetData. getAdditionalFields
 * reuses that decoding before it loads the vendor's contact rows.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select_Int;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Represent a vendor field. Storage is int.
 */
public class AssetFieldVendor extends AssetField_Select_Int implements AssetFieldWithFieldGroup, AssetFieldWithIcon<Integer>
{
    /**
     * Create a new vendor field with given settings.
     *
     * @param fieldKey the field key
     * @param sortPrio the sort priority
     */
    public AssetFieldVendor( String fieldKey, int sortPrio )
    {
        // The second argument, null, is passed on as it stands, and the base select class supplies
        // the int storage.
        super( fieldKey, null, sortPrio);
    }

    @Override
    public List<SelectOption> getSelectOptions( boolean includeDeleted )
    {
        // getAll receives the negation of includeDeleted, so a true request passes false to the
        // manager.
        final List<AssetVendor> hosts = AssetVendorManager.getInstance().getAll( !includeDeleted );
        ArrayList<SelectOption> retList = hosts.stream().map( this::selectOption )
                                               .collect( Collectors.toCollection( ArrayList::new ) );
        // An empty entry with a null value goes first, so the list always offers a "no vendor"
        // choice even when no vendors exist.
        retList.add( 0, new SelectOption( null, ""));
        return retList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOptionResult getOptions(AssetVO asset, String search, int loadedItems, int chunkSize )
    {
        Map<Object, String> options = new HashMap<>();
        // Options are keyed by their value in a HashMap, so the list order from getSelectOptions
        // is not carried into the map.
        getSelectOptions().forEach( value -> options.put(value.getValue(), value.getLabel()));
        // FieldUtils.getOptions filters by the search text and returns one chunk after the already
        // loaded items. Each entry becomes an option whose value and third argument are both the
        // string form of the key.
        return FieldUtils.getOptions(search, loadedItems, chunkSize, options,
                                     (value, label) -> new SelectOption( StringFunctions.stringValueOf( value ), label, String.valueOf( (Object)value ) ) );
    }

    /**
     * Value and third argument are the vendor id as a string, for example "7", which is the form
     * that getIcon parses back.
     */
    private SelectOption selectOption( AssetVendor vendor )
    {
        return new SelectOption( String.valueOf( vendor.getId() ), vendor.getDisplayValue(), String.valueOf( vendor.getId() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOption getValue(AssetView asset )
    {
        // Without an asset, such as for a new one, the field's default value is resolved instead.
        Integer value = null;
        if( asset != null )
        {
            value = asset.getValue( this );
        }
        else
        {
            value = getDefaultValue();
        }

        if( value != null )
        {
            // An id with no matching vendor yields null, the same as an unset field.
            AssetVendor vendor = AssetVendorManager.getInstance().get( value );
            if( vendor != null )
            {
                return selectOption( vendor );
            }
        }
        return null;
    }

    @Override
    public void validateRealValue( Integer realValue ) throws FieldValidationException
    {
        // Null passes as "no vendor". A non-null id must match an existing vendor, otherwise the
        // localized not-exist message is thrown.
        if( realValue != null && AssetVendorManager.getInstance().get( realValue ) == null )
        {
            throw new FieldValidationException(
                    AssetManager.MSG.getMsg( "manager.error.objectDoesNotExist", realValue ) );
        }
    }

    @Override
    public String getDisplayValue( Integer value )
    {
        // An unknown or null id gives a null display value rather than an error.
        AssetVendor manufacturer = AssetVendorManager.getInstance().get( value );
        if( manufacturer != null )
        {
            return manufacturer.getDisplayValue();
        }
        return null;
    }

    @Override
    public URL getIcon( String value, int size )
    {
        try
        {
            // For "12" this returns the icon of vendor 12 at the requested size. Integer.parseInt
            // also throws NumberFormatException for null or empty text, so those cases fall back
            // to the default icon.
            int id = Integer.parseInt( value );
            return AssetVendorManager.getInstance().getIcon( id, size );
        }
        catch( NumberFormatException e )
        {
            return super.getIcon(value, size );
        }
    }

    @Override
    public @Nullable LocalizedKey getFieldGroup()
    {
        return new LocalizedKey( getFieldKey(), getLabel() );
    }

    @Override
    public List<AdditionalDetailField> getAdditionalFields( String serializedValue )
    {
        MutableAssetData data = new MutableAssetData();
        // The serialized value is decoded by the same edit logic that saves the field, then read
        // back as an Integer id.
        getEditInformation().updateAssetData( data, serializedValue );

        Integer id = data.get( this );
        AssetVendor vendor = id == null ? null : AssetVendorManager.getInstance().get( id.intValue() );
        if( vendor == null )
        {
            // Null rather than an empty list means no vendor group is shown.
            return null;
        }

        List<AdditionalDetailField> result = new ArrayList<>();
        // The first three rows use fixed priorities 1 to 3 and are single-line.
        result.add( new AdditionalDetailField( "email", 1, false, InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.email"), vendor.getEMail() ));
        result.add( new AdditionalDetailField( "telephone", 2, false, InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.phone"), vendor.getTelefon() ));
        result.add( new AdditionalDetailField( "fax", 3, false, InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.fax"), vendor.getFax() ));

        // Address and RMA text pass true in the position that marks a detail row as multiline.
        result.add( new AdditionalDetailField( "address", 4, true, InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.address"), vendor.getAdresse() ));
        result.add( new AdditionalDetailField( "rma", 5, true, InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.rma"), vendor.getRMA() ));

        return result;
    }
}
