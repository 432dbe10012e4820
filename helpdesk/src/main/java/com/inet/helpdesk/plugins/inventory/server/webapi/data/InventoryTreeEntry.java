package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the asset tree. Any node whose identifier is not a device is a grouping node.
 */
@JsonData
@Schema( description = "A node in the inventory asset tree structure" )
public class InventoryTreeEntry
{
    @Schema( required = true, description = "The unique identifier of the tree node" )
    private String id;

    @Schema( required = true, description = "The display name of the node" )
    private String name;

    @Schema( required = true, description = "Whether this node represents a grouping rather than an asset" )
    private boolean isGroupingNode;

    @Schema( description = "The URL to the icon representing this node" )
    private String iconUrl;

    @Schema( defaultValue = "false", description = "Whether the asset at this node is archived" )
    private boolean isArchived;

    @Schema( defaultValue = "false", description = "Whether this is a dummy node created for search results")
    private boolean isDummy;

    @Schema( description = "List of child nodes under this node" )
    private List<InventoryTreeEntry> children = new ArrayList<>();

    /**
     * Creates a new InventoryTreeEntry representing the root node.
     *
     * @return A new InventoryTreeEntry for the root node
     */
    public static InventoryTreeEntry rootNode()
    {
        // The root has no id, name or icon and counts as a grouping node.
        InventoryTreeEntry entry = new InventoryTreeEntry();
        entry.isGroupingNode = true;
        return entry;
    }

    /**
     * Creates a new InventoryTreeEntry from a TreeNode from the tree model
     *
     * @param node The tree node to convert
     * @return A new InventoryTreeEntry instance
     */
    public static InventoryTreeEntry from( TreeNode node )
    {
        InventoryTreeEntry entry = new InventoryTreeEntry();
        AssetNodeIdentifier identifier = node.getId();
        entry.id = identifier.toString();
        entry.isGroupingNode = !identifier.isDevice();
        entry.name = node.getDisplayName();
        if( node.getIcon() != null )
        {
            HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
            // Without a current request the context path is empty, and the icon URL starts
            // directly at "/api".
            String contextPath = httpServletRequest == null ? "" : ProxyHttpServletRequest.getContextPath( httpServletRequest );
            // The icon is requested at size 128, with the field key and value URL-encoded as query
            // parameters.
            entry.iconUrl = contextPath + ( ("/api?method=inventory.asseticon"
                                             + "&&size=" + 128
                                             + "&field=" + EncodingFunctions.encodeUrlParameter( node.getIcon().getFieldKey() )
                                             + "&value=" + EncodingFunctions.encodeUrlParameter( node.getIcon().getValue() )).toString() );
        }
        entry.isDummy = node.isSearchDummy();
        // Only device nodes can be archived. Grouping nodes always report false.
        entry.isArchived = identifier.isDevice() && node.isArchived();
        return entry;
    }

    /**
     * Adds a child node to this tree entry.
     *
     * @param treeEntry The tree entry to add as a child
     */
    public void addChild( InventoryTreeEntry treeEntry )
    {
        children.add( treeEntry );
    }

    /**
     * Gets the list of child nodes of this tree entry.
     *
     * @return The list of child nodes
     */
    public List<InventoryTreeEntry> getChildren()
    {
        // The live list is returned, so changes made by callers alter this entry's children.
        return children;
    }
}
