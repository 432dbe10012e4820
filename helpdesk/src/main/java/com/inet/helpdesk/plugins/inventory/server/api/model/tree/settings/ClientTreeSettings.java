package com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link ClientTreeSettings} define which assets are shown in the tree and how they are grouped when shown.
 */
public class ClientTreeSettings
{

    public enum TreeVisibility
    {
        all,
        mine
    }

    public enum TreeFilter
    {
        active,
        all,
        archived
    }

    private String         filter;

    private TreeGrouping   grouping;

    /**
     * The only constructor assigns all four fields, so these initial values are always
     * overwritten. They would take effect only for a constructor that leaves the fields unset.
     */
    private TreeVisibility treeVisibility = TreeVisibility.all;

    private TreeFilter     treeFilter     = TreeFilter.active;

    /**
     * Create a new TreeSettings object which can be sent to {@link ClientTreeSettings}
     * 
     * @param filter to fill the search box with
     * @param grouping the grouping used for the tree
     * @param treeVisibility the visibility of the search
     * @param treeFilter the type of assets reported
     */
    public ClientTreeSettings( @Nullable String filter, @Nonnull TreeGrouping grouping,
                               @Nonnull TreeVisibility treeVisibility, @Nonnull TreeFilter treeFilter )
    {
        super();
        this.filter = filter;
        this.grouping = grouping;
        this.treeVisibility = treeVisibility;
        this.treeFilter = treeFilter;
    }

    /**
     * Get the search filter to be shown in the search box of the client
     * 
     * @return the filter
     */
    public @Nullable String getFilter()
    {
        return filter;
    }

    /**
     * Get the grouping that should be shown in the client
     * 
     * @return the grouping
     */
    public TreeGrouping getGrouping()
    {
        return grouping;
    }

    /**
     * Get the type of filter that should be shown in the client
     * 
     * @return the current filter
     */
    public TreeFilter getTreeFilter()
    {
        return treeFilter;
    }

    /**
     * Returns the current TreeVisibility setting, which represents if all assets should be shown or just the assets the
     * current user owns.
     * 
     * @return the {@link TreeVisibility} setting
     */
    public TreeVisibility getTreeVisibility()
    {
        return treeVisibility;
    }

    /**
     * Set the tree visibility of this search
     * 
     * @param treeVisibility the visibility of the search
     */
    public void setTreeVisibility( @Nonnull TreeVisibility treeVisibility )
    {
        // treeVisibility takes part in hashCode and equals. Changing it while the object is a key
        // in a hash-based map or set makes the entry unreachable.
        this.treeVisibility = treeVisibility;
    }

    @Override
    public int hashCode()
    {
        // All four fields feed the hash. A null field counts as 0. Keep this list in step with
        // equals, which compares the same four fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( filter == null )
                ? 0
                : filter.hashCode() );
        result = prime * result + ( ( grouping == null )
                ? 0
                : grouping.hashCode() );
        result = prime * result + ( ( treeFilter == null )
                ? 0
                : treeFilter.hashCode() );
        result = prime * result + ( ( treeVisibility == null )
                ? 0
                : treeVisibility.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Only an object of exactly the same runtime class can be equal, so a subclass instance
        // never equals a ClientTreeSettings.
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ClientTreeSettings other = (ClientTreeSettings)obj;
        if( filter == null )
        {
            if( other.filter != null )
            {
                return false;
            }
        }
        else if( !filter.equals( other.filter ) )
        {
            return false;
        }
        if( grouping == null )
        {
            if( other.grouping != null )
            {
                return false;
            }
        }
        else if( !grouping.equals( other.grouping ) )
        {
            return false;
        }
        // Enums are compared by identity, which is safe for enum constants. Two nulls count as
        // equal.
        if( treeFilter != other.treeFilter )
        {
            return false;
        }
        if( treeVisibility != other.treeVisibility )
        {
            return false;
        }
        return true;
    }

}
