package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

/**
 * The unique id for an asset.
 */
@JsonData
public class AssetID
{
    /**
     * The id of an Asset is a GUID, it's is not intended to interpret the key on client side.
     */
    private boolean isAsset;

    /**
     * Passed to the client unchanged. isAsset tells whether it refers to an asset.
     */
    private String key;

    /**
     * for json serialization
     */
    private AssetID()
    {
    }

    /**
     * @param isAsset if the id belongs to an asset
     * @param key the key
     */
    public AssetID( boolean isAsset, String key )
    {
        this.isAsset = isAsset;
        this.key = key;
    }

    public boolean isAsset()
    {
        return isAsset;
    }

    public String getKey()
    {
        return key;
    }

}
