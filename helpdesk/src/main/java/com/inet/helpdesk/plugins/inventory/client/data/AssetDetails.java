package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import java.util.List;
import java.util.Map;

/**
 * The details for an asset. This contains the device inventory data and the attachments.
 */
@JsonData
public class AssetDetails
{
    private AssetID id;

    private String displayName;

    private String iconKey;

    private boolean deleted;

    private Map<String, String> values;

    private List<InventoryAttachment> attachments;

    private List<HistoryEntry> history;

    /**
     * Field keys whose values come from a parent asset, each mapped to its value source.
     */
    private Map<String, AssetView.ValueSource> inheritedFields;

    private Map<String, String> hyperlinks;

    /**
     * The parent is itself an AssetDetails, so each serialized asset nests its parent's details,
     * which may nest their own parent.
     */
    private AssetDetails parent;

    private boolean hasChildren;

    private boolean hasSubAssets;

    /**
     * For JSON serialization
     */
    private AssetDetails()
    {
    }

    /**
     * Create the server response data
     * 
     * @param id the asset id
     * @param displayName the display name
     * @param iconKey the icon key
     * @param deleted if the asset was deleted
     * @param values the inventory values
     * @param inheritedFields the field keys which are inherited form a parent asset
     * @param hyperlinks the hyperlinks for the values
     * @param attachments the list of {@link InventoryAttachment attachments}
     * @param history the history entries
     * @param parent the parent of this asset
     * @param hasChildren if the asset has children
     * @param hasSubAssets if the asset has sub assets
     */
    public AssetDetails( AssetID id,
                         String displayName,
                         String iconKey,
                         boolean deleted,
                         Map<String, String> values,
                         Map<String, AssetView.ValueSource> inheritedFields,
                         Map<String, String> hyperlinks,
                         List<InventoryAttachment> attachments,
                         List<HistoryEntry> history,
                         AssetDetails parent,
                         boolean hasChildren,
                         boolean hasSubAssets )
    {
        this.id = id;
        this.displayName = displayName;
        this.iconKey = iconKey;
        this.deleted = deleted;
        this.values = values;
        this.inheritedFields = inheritedFields;
        this.hyperlinks = hyperlinks;
        this.attachments = attachments;
        this.history = history;
        this.parent = parent;
        this.hasChildren = hasChildren;
        this.hasSubAssets = hasSubAssets;
    }

}
