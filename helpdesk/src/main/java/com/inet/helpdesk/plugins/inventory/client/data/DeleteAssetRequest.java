package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The parameter data for delete assets.
 */
@JsonData
public class DeleteAssetRequest
{
    /**
     * Ids arrive as strings and stay null until deserialized.
     */
    private List<String> ids;

    /**
     * for json serialization
     */
    private DeleteAssetRequest()
    {
    }

    /**
     * @return the ids of the assets that should be deleted.
     */
    public List<String> getIds()
    {
        return ids;
    }

}
