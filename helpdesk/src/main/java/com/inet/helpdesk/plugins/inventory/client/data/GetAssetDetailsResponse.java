package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The returned data for asset details.
 */
@JsonData
public class GetAssetDetailsResponse
{

    /**
     * One entry per returned asset. The list is stored as given.
     */
    private List<AssetDetails> assetDetails;

    /**
     * For JSON serialization
     */
    private GetAssetDetailsResponse()
    {
    }

    public GetAssetDetailsResponse( List<AssetDetails> assetDetails )
    {
        this.assetDetails = assetDetails;
    }
}
