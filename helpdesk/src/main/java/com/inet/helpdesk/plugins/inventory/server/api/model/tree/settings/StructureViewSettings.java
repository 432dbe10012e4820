package com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;

/**
 * Grouping settings of a structure view
 *
 */
public class StructureViewSettings
{

    private int depth;

    private boolean flatList;

    private boolean listGroupings;

    /**
     * Without a sort field, no list sorting is requested. Ascending is false unless a constructor
     * or setter sets it.
     */
    private boolean list_sort_ascending = false;

    private AssetFieldWithDefinition<?> list_sort_field = null;

    /**
     * creates a new StructureViewSettings object
     * 
     * @param depth the levels before the data is returned
     * @param flatList if only a flatList should be returned by the method
     * @param listGroupings if listGroupings is false a virtual root node is added to the result
     */
    public StructureViewSettings( final int depth, final boolean flatList, final boolean listGroupings )
    {
        this.depth = depth;
        this.flatList = flatList;
        this.listGroupings = listGroupings;
    }

    /**
     * Creates a new StructureViewSettings object that allows sorting of nodes which collapses it to a flatList.
     * 
     * @param depth the levels before the data is returned
     * @param listGroupings if listGroupings is false a virtual root node is added to the result
     * @param list_sort_ascending if the sort order for the list fields is ascending or not
     * @param list_sort_field the field to sort the values by
     */
    public StructureViewSettings( final int depth, final boolean listGroupings, final boolean list_sort_ascending,
                                  final AssetFieldWithDefinition<?> list_sort_field )
    {
        // This constructor always forces a flat list, whatever was intended for flatList. A caller
        // needing a sorted tree must use the five-argument constructor.
        this.depth = depth;
        this.listGroupings = listGroupings;
        this.list_sort_ascending = list_sort_ascending;
        this.list_sort_field = list_sort_field;
        this.flatList = true;
    }

    /**
     * creates a new StructureViewSettings object
     * 
     * @param depth the levels before the data is returned
     * @param flatList if only a flatList should be returned by the method
     * @param listGroupings if listGroupings is false a virtual root node is added to the result
     * @param list_sort_ascending if the sort order for the list fields is ascending or not
     * @param list_sort_field the field to sort the values by
     */
    public StructureViewSettings( final int depth, final boolean flatList, final boolean listGroupings, final boolean list_sort_ascending,
                                  final AssetFieldWithDefinition<?> list_sort_field )
    {
        // The constructors store list_sort_field without the search-tag check that
        // setList_sort_field applies.
        this.depth = depth;
        this.flatList = flatList;
        this.listGroupings = listGroupings;
        this.list_sort_ascending = list_sort_ascending;
        this.list_sort_field = list_sort_field;
    }

    /**
     * @return flatList
     */
    public boolean isFlatList()
    {
        return flatList;
    }

    /**
     * @return listGroupings
     */
    public boolean isListGroupings()
    {
        return listGroupings;
    }

    /**
     * @return depth
     */
    public int getDepth()
    {
        return depth;
    }

    @Override
    public String toString()
    {
        return "StructureViewSettings [depth=" + depth + ", flatList=" + flatList + ", list_sort_ascending=" + list_sort_ascending
                + ", list_sort_field=" + list_sort_field + "]";
    }

    /**
     * @return list_sort_ascending
     */
    public boolean isList_sort_ascending()
    {
        return list_sort_ascending;
    }

    /**
     * @param list_sort_ascending the list_sort_ascending value to set
     */
    public void setList_sort_ascending( final boolean list_sort_ascending )
    {
        this.list_sort_ascending = list_sort_ascending;
    }

    /**
     * @return list_sort_field
     */
    public AssetFieldWithDefinition<?> getList_sort_field()
    {
        return list_sort_field;
    }

    /**
     * @param list_sort_field the list_sort_field to set
     */
    public void setList_sort_field( final AssetFieldWithDefinition<?> list_sort_field )
    {
        // Null is accepted and clears the sort field. A field without an entry search tag is
        // rejected with IllegalArgumentException, and the previous sort field stays in place.
        if( list_sort_field != null && list_sort_field.getEntrySearchTag() == null )
        {
            throw new IllegalArgumentException( "Can only sort by a column which has a searchtag, but " + list_sort_field.getKey() + " has none." );
        }
        this.list_sort_field = list_sort_field;
    }

    /**
     * Every field, including the two changed by setters, feeds the hash. Do not mutate an instance
     * while it is held in a hash-based collection.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + depth;
        // 1231 and 1237 are the same values Boolean.hashCode returns for true and false.
        result = prime * result + ( flatList
                ? 1231
                : 1237 );
        result = prime * result + ( listGroupings
                ? 1231
                : 1237 );
        result = prime * result + ( list_sort_ascending
                ? 1231
                : 1237 );
        result = prime * result + ( ( list_sort_field == null )
                ? 0
                : list_sort_field.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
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
        StructureViewSettings other = (StructureViewSettings)obj;
        if( depth != other.depth )
        {
            return false;
        }
        if( flatList != other.flatList )
        {
            return false;
        }
        if( listGroupings != other.listGroupings )
        {
            return false;
        }
        if( list_sort_ascending != other.list_sort_ascending )
        {
            return false;
        }
        if( list_sort_field == null )
        {
            if( other.list_sort_field != null )
            {
                return false;
            }
        }
        else if( !list_sort_field.equals( other.list_sort_field ) )
        {
            return false;
        }
        return true;
    }

}
