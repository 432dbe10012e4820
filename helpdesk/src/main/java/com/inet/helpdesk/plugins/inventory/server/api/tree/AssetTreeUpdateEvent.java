package com.inet.helpdesk.plugins.inventory.server.api.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;

import java.util.List;
import java.util.Set;

/**
 * A updateEvent for the {@link TreeNode} nodes this listener watches over
 * 
 */
public class AssetTreeUpdateEvent
{

    /**
     * The node for which nodes were changed
     */
    public final AssetNodeIdentifier           parentNode;

    /**
     * Offset at which nodes should be removed
     */
    public final int                    removeOffset;

    /**
     * Length to be removed starting at {@link #removeOffset}
     */
    public final int                    lengthRemoved;

    /**
     * Offset at which to insert nodes
     */
    public final int                    insertOffset;

    /**
     * Nodes that should be inserted starting at {@link #insertOffset}
     */
    public final List<AssetNodeIdentifier>     insertAssets;

    /**
     * Nodes that have been changed since the last event for the {@link #parentNode}
     */
    public final Set<AssetNodeIdentifier>      changedAssets;

    /**
     * Marks initial data that the previous data has been replaced by
     */
    public final boolean                initialData;

    /**
     * marks if additional data is available
     */
    public final boolean                hasMore;

    /**
     * @param parentNode the parentNode of all changes in this event
     * @param removeOffset Offset at which nodes should be removed
     * @param lengthRemoved Length to be removed starting at removeOffset
     * @param insertOffset Offset at which to insert nodes
     * @param insertAssets Nodes that should be inserted starting at insertOffset
     * @param changedAssets Nodes that have been changed since the last event for the parentNode
     * @param initialData marks initial data that the previous data has been replaced by
     * @param hasMore marks if additional data is available
     */
    public AssetTreeUpdateEvent( AssetNodeIdentifier parentNode, int removeOffset, int lengthRemoved, int insertOffset,
            List<AssetNodeIdentifier> insertAssets, Set<AssetNodeIdentifier> changedAssets, boolean initialData,
            boolean hasMore )
    {
        // The list and set are stored as given, not copied. Later changes by the caller show
        // through in this event.
        this.parentNode = parentNode;
        this.removeOffset = removeOffset;
        this.lengthRemoved = lengthRemoved;
        this.insertOffset = insertOffset;
        this.insertAssets = insertAssets;
        this.changedAssets = changedAssets;
        this.initialData = initialData;
        this.hasMore = hasMore;
    }

    @Override
    public String toString()
    {
        // The node collections are printed in full, so the text grows with the number of changed
        // nodes. Example for the range fields: removeOffset 2 and lengthRemoved 3 cover positions
        // 2, 3 and 4.
        return "AssetTreeUpdateEvent [parentNode=" + parentNode + ", removeOffset=" + removeOffset + ", lengthRemoved=" + lengthRemoved + ", insertOffset="
                + insertOffset + ", insertAssets=" + insertAssets + ", changedAssets=" + changedAssets + ", initialData=" + initialData + ", hasMore=" + hasMore + "]";
    }

}
