package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * JSON form of an asset type: a numeric id plus the display name.
 */
@JsonData
@Schema( description = "Information about an inventory asset type" )
public class InventoryAssetType
{

    @Schema( required = true, description = "The unique identifier of the asset type" )
    private int id;

    @Schema( required = true, description = "The display name of the asset type" )
    private String name;

    protected InventoryAssetType( int id, String name )
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Creates a new {@link InventoryAssetType} based on an {@link AssetTypeVO}
     *
     * @param assetType the type to covert to an json obejct
     * @return a new object or <code>null</code> if input value was <code>null</code>
     */
    public static @Nullable InventoryAssetType from( @Nullable AssetTypeVO assetType )
    {
        // A null input yields null rather than an empty object, so an unresolved type passes
        // straight through.
        if( assetType == null )
        {
            return null;
        }
        return new InventoryAssetType( assetType.getId(), assetType.getDisplayValue() );
    }

}
