package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The parameter for fetching some assets values.
 */
@JsonData
public class GetAssetFieldsRequest
{
    /**
     * Asset ids as strings, filled only by JSON deserialization.
     */
    private List<String> ids;

    /**
     * For JSON serialization
     */
    private GetAssetFieldsRequest()
    {
    }

    public List<String> getIds()
    {
        return ids;
    }

}
