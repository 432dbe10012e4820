package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * The parameter data for getting the asset details.
 */
@JsonData
public class GetAssetDetailsRequest
{
    /**
     * Null until filled by the JSON deserializer. Several assets can be requested at once.
     */
    private List<GUID> assetIds;

    /**
     * For JSON serialization
     */
    private GetAssetDetailsRequest()
    {
    }

    public List<GUID> getAssetIds()
    {
        return assetIds;
    }

}
