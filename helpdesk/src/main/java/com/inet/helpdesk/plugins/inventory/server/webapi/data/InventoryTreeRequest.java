/*
 * Carries the options for loading the inventory asset tree: a search query, how deep to load,
 * which assets to show, a status filter and the field keys to group by. Every field starts at a
 * default, and the only public way to get an instance is defaultRequest, so a plain request loads
 * one level of active assets for all users with no grouping. The getters return the stored values
 * unchanged.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request parameters for retrieving the inventory asset tree structure.
 */
@JsonData
@Schema(description = "Request parameters for retrieving the inventory asset tree structure")
public class InventoryTreeRequest {

    @Schema(description = "Search query to filter assets in the tree", defaultValue = "")
    private String                query          = "";

    /**
     * Defaults to loading only the first level of the tree.
     */
    @Schema(description = "Maximum depth of the tree to load", defaultValue = "1")
    private int                   depth          = 1;
    /**
     * Stored as the enum constant's string, not the enum itself, so any string a caller supplies
     * reaches getTreeVisibility unchecked.
     */
    @Schema(description = "Visibility filter for assets ('mine' or 'all')", defaultValue = "all")
    private String                treeVisibility = ClientTreeSettings.TreeVisibility.all.toString();
    @Schema(description = "Filter for asset status ('active', 'all', or 'archived')", defaultValue = "active")
    private String                treeFilter     = ClientTreeSettings.TreeFilter.active.toString();
    /**
     * Collections.emptyList is immutable, so callers of getGroupingKeys must not add to the
     * default list.
     */
    @Schema(description = "List of field keys to group the tree by")
    private List<String>          treeGrouping   = Collections.emptyList();

    /**
     * Private, so code outside the class obtains instances through defaultRequest.
     */
    private InventoryTreeRequest()
    {

    }

    public static @Nonnull InventoryTreeRequest defaultRequest()
    {
        return new InventoryTreeRequest();
    }

    public String getQuery()
    {
        return query;
    }

    public String getTreeVisibility()
    {
        return treeVisibility;
    }

    public String getTreeFilter()
    {
        return treeFilter;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public @Nonnull List<String> getGroupingKeys()
    {
        return treeGrouping;
    }

    public int getDepth()
    {
        return depth;
    }

}
