package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A wrapper for the folder hierarchy structure
 */
public class QuickTicketFolderStructureVO
{

    /**
     * Holds only the root-level nodes. Deeper folders are reachable through NodeVO.getChildren.
     */
    private List<NodeVO> nodes;


    private QuickTicketFolderStructureVO( List<NodeVO> nodes )
    {
        this.nodes = nodes;
    }


    /**
     * @return all the nodes of the root level
     */
    public List<NodeVO> getNodes()
    {
        // A read-only view of the list, not a copy.
        return Collections.unmodifiableList( nodes );
    }


    /**
     * @return true if there is no folder
     */
    public boolean isEmpty()
    {
        return nodes.isEmpty();
    }


    /**
     * Finds a folder in the whole hierarchy.
     * 
     * @param folderID ID of the folder to be searched. Must not be null.
     * @return the node of the hierarchy that wraps the folder object with the given folderID.
     *         Or null if no folder has such ID.
     */
    public NodeVO find( GUID folderID )
    {
        if ( folderID == null )
        {
            throw QuickTicketException.forIAE( "folderID must not be null" );
        }
        return find( folderID, nodes );
    }


    /**
     * All nodes of the given list are checked before any subtree. The subtrees are then searched
     * depth-first in list order. If IDs repeat, the first match found wins.
     */
    private NodeVO find( GUID folderID, List<NodeVO> nodesToCheck )
    {
        for ( NodeVO node : nodesToCheck )
        {
            if ( node.getFolder().getID().equals( folderID ) )
            {
                return node;
            }
        }
        for ( NodeVO node : nodesToCheck )
        {
            NodeVO matchedNode = find( folderID, node.getChildren() );
            if ( matchedNode != null )
            {
                return matchedNode;
            }
        }
        return null;
    }


    /**
     * Creates a new instance of {@link QuickTicketFolderStructureVO} from its folders.
     * 
     * @param allFolders list of all folders including the root folders.
     * @return an instance of {@link QuickTicketFolderStructureVO} that wraps the folders in the list,
     *         organized in a hierarchy structure.
     */
    public static QuickTicketFolderStructureVO create( List<QuickTicketFolderVO> allFolders )
    {
        if ( allFolders == null )
        {
            throw QuickTicketException.forIAE( "list of folders must not be null" );
        }
        if ( allFolders.contains( null ) )
        {
            throw QuickTicketException.forIAE( "list of folders must not contain null" );
        }

        // Folders with a null parent ID become roots. A folder whose parent ID matches no folder
        // reachable from a root is left out of the structure, together with everything below it.
        List<QuickTicketFolderVO> rootFolders = new ArrayList<>();
        Map<GUID, List<QuickTicketFolderVO>> parentToChildrenMap = new HashMap<>();
        for ( QuickTicketFolderVO folder : allFolders )
        {
            GUID parentFolderID = folder.getParentID();
            if ( parentFolderID == null )
            {
                rootFolders.add( folder );
                continue;
            }
            // Children are grouped by parent ID and keep the order of the input list.
            parentToChildrenMap.computeIfAbsent( parentFolderID, k -> new ArrayList<>() ).add( folder );
        }

        List<NodeVO> rootNodes =
            rootFolders.stream().map( f -> createNodeFor( f, null, parentToChildrenMap ) ).collect( Collectors.toList() );
        return new QuickTicketFolderStructureVO( rootNodes );
    }


    private static NodeVO createNodeFor( QuickTicketFolderVO folder, @Nullable NodeVO parent,
                                         Map<GUID, List<QuickTicketFolderVO>> parentToChildrenMap )
    {
        NodeVO node = new NodeVO( folder, parent );
        List<NodeVO> children = new ArrayList<>();
        // remove rather than get, so each child list is used once. If two folders share an ID,
        // only the first one built receives the children.
        List<QuickTicketFolderVO> subFolders = parentToChildrenMap.remove( folder.getID() );
        if ( subFolders != null )
        {
            // The parent node exists before its children are built, so each child can keep a
            // reference to it. The children list is set once all of them are built.
            subFolders.stream().forEach( f -> children.add( createNodeFor( f, node, parentToChildrenMap ) ) );
        }
        node.setChildren( children );
        return node;
    }


    /**
     * A wrapper for a folder in the hierarchy. Provides a parent and children for the hierarchy navigation.
     */
    public static class NodeVO
    {

        private QuickTicketFolderVO folder;

        private NodeVO parent;

        private List<NodeVO> children;


        private NodeVO( QuickTicketFolderVO folder, @Nullable NodeVO parent )
        {
            this.folder = folder;
            this.parent = parent;
        }


        private void setChildren( List<NodeVO> children )
        {
            this.children = children;
        }


        public QuickTicketFolderVO getFolder()
        {
            return folder;
        }


        /** @return null if this is a root folder. */
        @Nullable
        public NodeVO getParent()
        {
            return parent;
        }


        /** @return empty list if there is no child */
        public List<NodeVO> getChildren()
        {
            // Never null for nodes built by createNodeFor, which always sets a list, possibly
            // empty.
            return Collections.unmodifiableList( children );
        }


        /**
         * @param folderID Must not be null.
         * @return true if the node with this giving folderID is found in the children's subtree.
         */
        public boolean hasDescendant( GUID folderID )
        {
            if ( folderID == null )
            {
                throw QuickTicketException.forIAE( "folderID must not be null" );
            }
            // The node's own folder does not count, so a leaf node always returns false. Direct
            // children are checked before deeper levels.
            if ( children.stream().anyMatch( child -> folderID.equals( child.getFolder().getID() ) ) )
            {
                return true;
            }
            if ( children.stream().anyMatch( child -> child.hasDescendant( folderID ) ) )
            {
                return true;
            }
            return false;
        }

    }

}
