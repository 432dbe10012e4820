package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Summary of one asset for lists and search results. Only addOwner sets the owner; fillWith never
 * does.
 */
@JsonData
@Schema( description = "Basic information about an inventory asset" )
public class InventoryAssetEntry
{

    @Schema( required = true, description = "The unique identifier of the asset" )
    private GUID  id;

    @Schema( description = "The identifier of the parent asset" )
    private GUID  parent;

    @Schema( description = "The identifier of the asset owner" )
    @JsonExcludeNull
    private GUID owner;
    
    @Schema( required = true, description = "The name of the asset" )
    private String name;

    @Schema( defaultValue = "false", description = "Whether the asset is archived" )
    private boolean isArchived;

    @Schema( required = true, description = "The type information of the asset" )
    private InventoryAssetType type;

    @Schema( description = "The image identifier or URL associated with the asset" )
    @JsonExcludeNull
    private String image;


    /**
     * Adds all data from an AssetView to this InventoryAssetEntry instance.
     *
     * @param asset The asset that represents the data one wants to add. May not be <code>null</code> but therefore
     *              might contain <code>null</code>.
     * @return this instance of InventoryAssetEntry
     * @see #fillWith(AssetView, AssetTypeVO)
     */
    public @Nonnull InventoryAssetEntry fillWith( AssetView asset )
    {
        // The type is resolved from the asset's type id. If the manager returns null, the entry's
        // type is serialized as null.
        AssetTypeVO type = AssetTypeManager.getInstance().get( asset.getType() );
        return fillWith( asset, type );
    }

    /**
     * Fills always aspects of the asset model to this instance but the type. For the type the argument is used
     * 
     * @param asset the asset to used as input for this method
     * @param type a type to add to the asset instance. It is important to note that the type of the instance is not
     *            updated with the type of the parameter asset.
     * @return the same instance but with values
     */
    public @Nonnull InventoryAssetEntry fillWith( @Nonnull AssetView asset, @Nullable AssetTypeVO type )
    {
        // Every field except owner is overwritten. Refilling an instance therefore keeps an owner
        // that was added earlier.
        id = asset.getId();
        name = asset.getName();
        // The type comes only from the argument and never from the asset. A null argument leaves
        // type null.
        this.type = InventoryAssetType.from( type );
        parent = asset.getParentID();
        // The image is left out of the JSON when the asset has no image value.
        this.image = asset.getValue( AssetFields.FIELD_IMAGE );
        this.isArchived = asset.isArchived();
        return this;
    }
    
    /**
     * Adds the owner information of the asset to this rest entity instance.
     * 
     * @param asset the asset to add the owner to
     * @return the same instance of this class but with the additional owner information
     */
    public @Nonnull InventoryAssetEntry addOwner( @Nonnull AssetView asset )
    {
        // A null owner is left out of the JSON by JsonExcludeNull.
        owner =  asset.getOwner();
        return this;
    }

    /**
     * @param asset the asset to add to the new instance
     * @return a new instance
     * @see #fillWith(AssetView)
     */
    public static @Nonnull InventoryAssetEntry from( AssetView asset )
    {
        return new InventoryAssetEntry().fillWith( asset );
    }

    /**
     * @param asset the asset to be added, may not be <code>null</code>
     * @param type an asset type to add to the asset instance, may be <code>null</code>. It is important to note that
     *            the type of the instance is not updated with the type of the parameter asset.
     * @return a new instance
     * @see #fillWith(AssetView, AssetTypeVO)
     */
    public static @Nonnull InventoryAssetEntry from( @Nonnull AssetView asset, @Nullable AssetTypeVO type )
    {
        return new InventoryAssetEntry().fillWith( asset, type );
    }

}
