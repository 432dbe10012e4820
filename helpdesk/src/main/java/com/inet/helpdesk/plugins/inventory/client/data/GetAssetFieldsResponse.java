package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import java.util.List;
import java.util.Map;

/**
 * The returned data for the values of an asset.
 */
@JsonData
public class GetAssetFieldsResponse
{
    private Map<String, String> values;

    private List<DeviceFieldDescription> fields;

    /**
     * Keys whose values differ across the selected assets.
     */
    private List<String> differentValueKeys;

    /**
     * Not set by the constructor, so it stays null until setAttachments is called.
     */
    private List<InventoryAttachment> attachments;

    private Map<String, AssetView.ValueSource> inheritedFields;

    /**
     * Creates the object which responds the client on an {@link GetAssetFieldsRequest} request with all required data.
     * 
     * @param values the values of the asset
     * @param fields the descriptions of the keys
     * @param differentValueKeys if the selection has several values for this key. By default this is empty.
     * @param inheritedFields fields which are inherited form a parent node
     */
    public GetAssetFieldsResponse( Map<String, String> values,
                                   List<DeviceFieldDescription> fields,
                                   List<String> differentValueKeys,
                                   Map<String, AssetView.ValueSource> inheritedFields )
    {
        this.values = values;
        this.fields = fields;
        this.differentValueKeys = differentValueKeys;
        this.inheritedFields = inheritedFields;
    }

    /**
     * For JSON serialization
     */
    public void setValues( Map<String, String> values )
    {
        // Replaces the values map given at construction.
        this.values = values;
    }

    /**
     * Set the list of {@link InventoryAttachment} for an asset
     * 
     * @param attachments the list of details
     */
    public void setAttachments( List<InventoryAttachment> attachments )
    {
        this.attachments = attachments;
    }
}
