package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * It represent a node in the structure view of the assets. Such a node could be a 'real' node with a corresponding asset id, or a field of an
 * asset that was abstracted to a node.
 */
@JsonData
public class AssetStructureNode
{

    private AssetID id;

    private AssetID parentId;

    private String displayName;

    /**
     * fieldKey and fieldValue describe the field when the node stands for an asset field rather
     * than an asset.
     */
    private String fieldKey;

    private String fieldValue;

    private String iconKey;

    private boolean hasChildren;

    /**
     * Number of children not included in this node's response.
     */
    private int numOfMoreNodes;

    private boolean deleted;

    private boolean dummySearchNode;

    /**
     * May hold only a subset of the node's values.
     */
    private Map<String, String> values;

    private Map<String, String> iconValues;

    private boolean hasSubAssets;

    /**
     * Only for json serialization
     */
    private AssetStructureNode()
    {
    }

    /**
     * Creates a value object representing an asset structure node
     * 
     * @param id the id of the node
     * @param parentId the id of the parent node
     * @param displayName the current display name
     * @param iconKey the key of the icon
     * @param hasChildren if the node has children
     * @param numOfMoreNodes the number of children that are not displayed
     * @param values the values of this node, this maybe a subset
     * @param iconValues the values for the icon
     * @param hasSubAssets if this nodes has a sub asset
     */
    public AssetStructureNode( AssetID id,
                               AssetID parentId,
                               String displayName,
                               String fieldKey,
                               String fieldValue,
                               String iconKey,
                               boolean hasChildren,
                               int numOfMoreNodes,
                               boolean deleted,
                               boolean dummySearchNode,
                               Map<String, String> values,
                               Map<String, String> iconValues,
                               boolean hasSubAssets )
    {
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
        this.iconKey = iconKey;
        this.hasChildren = hasChildren;
        this.numOfMoreNodes = numOfMoreNodes;
        this.deleted = deleted;
        this.dummySearchNode = dummySearchNode;
        this.values = values;
        this.iconValues = iconValues;
        this.hasSubAssets = hasSubAssets;
    }

}
