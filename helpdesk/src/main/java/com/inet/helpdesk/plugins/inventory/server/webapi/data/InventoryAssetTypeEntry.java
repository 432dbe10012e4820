package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.field.ConfigurableField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * JSON object that represents an {@link AssetTypeVO}. As the wrapped type holds already information like id and name
 * this data is available as well here and only the additional information are realized by new fields.
 */
@JsonData
@Schema( description = "Represents an asset type with its associated field keys" )
public class InventoryAssetTypeEntry extends InventoryAssetType
{
    /**
     * Set only by from. An instance made with the public constructor has a null list.
     */
    @Schema( description = "List of field keys associated with this asset type" )
    private List<String> fields;

    /**
     * Creates a new InventoryAssetTypeEntry with the provided id and name.
     *
     * @param id The unique identifier of the asset type
     * @param name The display name of the asset type
     */
    public InventoryAssetTypeEntry( int id, String name )
    {
        super( id, name );
    }

    /**
     * Creates a new InventoryAssetTypeEntry from an AssetTypeVO.
     *
     * @param assetType The asset type to convert
     * @return A new InventoryAssetTypeEntry instance
     */
    public static @Nonnull InventoryAssetTypeEntry from( AssetTypeVO assetType )
    {
        // assetType must not be null, because its id and display name are read directly.
        InventoryAssetTypeEntry entry = new InventoryAssetTypeEntry( assetType.getId(), assetType.getDisplayValue() );
        List<AssetFieldDefinition> fields = InventoryWebAPIHelper.getAvailableAssetFields( assetType );
        // Keys keep the order of getAvailableAssetFields. Unlike the field map of
        // InventoryAssetResponse, they include type, parent and image.
        entry.fields = fields.stream().map( ConfigurableField::getFieldKey ).collect( Collectors.toList() );
        return entry;
    }
}
