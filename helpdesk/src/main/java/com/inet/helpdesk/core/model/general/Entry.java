package com.inet.helpdesk.core.model.general;

import java.util.ArrayList;

import com.inet.annotations.JsonData;

/**
 * A value of a list of values (e.g. a category, a location or a value of a selection field): the type of the
 * list, its ID, its key as text, its display name, and its children in a tree of values. Serialized as JSON for
 * the clients.
 */
@JsonData
public class Entry extends AbstractData
{
    private static final long serialVersionUID = 1L;

    private ArrayList<Entry>  children;

    /**
     * For the JSON deserialization
     */
    public Entry()
    {
    }

    /**
     * @param typeId the type of the list
     * @param id the ID of the value
     * @param displayName the display name
     */
    public Entry( int typeId, int id, String displayName )
    {
        super( typeId, id, displayName );
    }

    /**
     * @param typeId the type of the list
     * @param id the ID of the value
     * @param stringKey the key of the value as text
     * @param displayName the display name
     */
    public Entry( int typeId, int id, String stringKey, String displayName )
    {
        super( typeId, id, displayName );
        setStringKey( stringKey );
    }

    /** @return the children of the value; the list itself, so changes go through */
    public ArrayList<Entry> getChildren()
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        return children;
    }

    /**
     * Sets the key of the value as text, and with deep also of all its children.
     * @param deep whether the children get the key too
     * @param key the key
     */
    @Override
    public void updateTreeData( Boolean deep, String key )
    {
        setStringKey( key );
        if( Boolean.TRUE.equals( deep ) )
        {
            for( Entry child : getChildren() )
            {
                child.updateTreeData( deep, key );
            }
        }
    }

    /** @param child a child to add */
    public void addChild( Entry child )
    {
        getChildren().add( child );
    }
}
