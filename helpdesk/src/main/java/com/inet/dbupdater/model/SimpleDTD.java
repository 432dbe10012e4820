/*
 * Builds two static lookup tables from the node definitions, once when the class loads: which tags
 * each tag may contain, and every chain of ancestor tags by which a tag is reached from dbupdater.
 * The static block fills the children map through addLink, then walks it recursively from
 * dbupdater in computeParents. Both getters only read these maps.
 */
package com.inet.dbupdater.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * This only knows which node can contains which nodes (this is stored in a DTD).
 */
public class SimpleDTD
{

    /**
     * A tag whose node could not be created gets no entry here, so getValidChildren returns null
     * for it.
     */
    private static Map<TAG, List<TAG>> children = new HashMap<TAG, List<TAG>>();//which child are allowed

    /**
     * Each inner list is one ancestor path from the root down to the tag, not including the tag
     * itself. A tag reachable along several paths gets one list per path.
     */
    private static Map<TAG, List<List<TAG>>> parents = new HashMap<TAG, List<List<TAG>>>();//which parent paths lead to a node

    static
    {
        NodeFactory factroy = new NodeFactory();
        for( TAG tag : TAG.values() )
        {
            Node node = factroy.createNode( tag.toString() );
            if( node != null )
            {
                TAG[] allowedChildren = node.getAllowedChildren();
                if( allowedChildren == null )
                {
                    // Tags without allowed children are still recorded, as leaves with an empty
                    // list.
                    allowedChildren = new TAG[0];
                }
                addLink( tag, allowedChildren );
            }
        }
        // This must run after the loop because it reads the children map. The root is stored with
        // an empty ancestor path.
        computeParents( TAG.dbupdater, new ArrayList<TAG>() );
    }

    private static void addLink( TAG parent, TAG... children )
    {
        SimpleDTD.children.put( parent, Arrays.asList( children ) );
    }

    private static void computeParents( TAG root, List<TAG> parentNodes )
    {
        List<List<TAG>> parentList = parents.get( root );
        if( parentList == null )
        {
            parentList = new ArrayList<List<TAG>>();
            parents.put( root, parentList );
        }
        parentList.add( parentNodes );

        // Copied before appending, so the list just stored for root is not changed. Sibling calls
        // also share a path that is not extended by each other. For example, dbupdater is stored
        // with [] and its children receive [dbupdater].
        parentNodes = new ArrayList<TAG>( parentNodes );
        parentNodes.add( root );
        List<TAG> children = SimpleDTD.children.get( root );
        if( children != null )
        {
            for( TAG child : children )
            {
                computeParents( child, parentNodes );
            }
        }
    }

    /**
     * Returns null for tags that cannot be reached from dbupdater.
     */
    public static List<List<TAG>> getParents( TAG tag )
    {
        return parents.get( tag );
    }

    public static List<TAG> getValidChildren( TAG tag )
    {
        return children.get( tag );
    }

}
