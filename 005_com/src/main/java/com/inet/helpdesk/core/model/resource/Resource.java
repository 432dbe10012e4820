package com.inet.helpdesk.core.model.resource;

import java.util.ArrayList;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.AbstractData;

/**
 * A node of the tree of resources (or of another grouping) that the mobile clients show, with the version of
 * the tree. Serialized as JSON.
 */
@JsonData
public class Resource extends AbstractData
{
    private static final long   serialVersionUID = 1L;

    private int                 version;

    private ArrayList<Resource> children         = new ArrayList<>();

    /**
     * For the JSON deserialization
     */
    public Resource()
    {
    }

    /** @return the version of the tree */
    public int getVersion()
    {
        return version;
    }

    /** @return the children; the list itself, so added children stay */
    public ArrayList<Resource> getChildren()
    {
        return children;
    }

    @Override
    public void updateTreeData( Boolean deep, String key )
    {
        setStringKey( key );
        if( Boolean.TRUE.equals( deep ) )
        {
            for( Resource child : children )
            {
                child.updateTreeData( deep, key );
            }
        }
    }
}
