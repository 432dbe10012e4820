package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

/**
 * An entry of an asset list.
 */
@JsonData
public class AssetOption
{

    private AssetID id;

    private String displayName;

    private String iconKey;

    /**
     * Depth of the entry in the tree, as given by the caller.
     */
    private int level;

    /**
     * A dummy entry is not a valid asset.
     */
    private boolean dummy;

    private boolean deleted;

    /**
     * Create the instance
     * 
     * @param id the id of the asset
     * @param displayName it's display name
     * @param iconKey the key of the asset
     * @param level the level in the tree
     * @param dummy if it is a dummy or valid asset
     * @param deleted if the asset was deleted
     */
    public AssetOption( AssetID id, String displayName, String iconKey, int level, boolean dummy, boolean deleted )
    {
        this.id = id;
        this.displayName = displayName;
        this.iconKey = iconKey;
        this.level = level;
        this.dummy = dummy;
        this.deleted = deleted;
    }

    /**
     * For JSON serialization
     */
    public AssetID getId()
    {
        return id;
    }

    /**
     * For JSON serialization
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * For JSON serialization
     */
    public boolean isDeleted()
    {
        return deleted;
    }

}
