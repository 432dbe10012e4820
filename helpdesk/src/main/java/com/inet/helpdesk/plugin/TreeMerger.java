package com.inet.helpdesk.plugin;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A static class to merge two trees that contain data objects with {@link DefaultMutableTreeNode}
 * 
 *
 */
public class TreeMerger
{

    /**
     * Merge two {@link MutableTreeNode}s. If toModel is provided, events will be fired on that model, otherwise
     * nothing happens in that respect.
     * 
     * @param from the tree to merge into the tree {@link MutableTreeNode to}
     * @param to the tree to accept the nodes from the other
     * @param toModel (optional) the model that contains to in its root structure
     */
    public static void mergeTree( MutableTreeNode from, MutableTreeNode to, DefaultTreeModel toModel )
    {
        // the position after the last handled match
        LRPosition currentLowerMatch = new LRPosition( 0, 0 );

        // this is the position of the next match after the current one
        LRPosition nextMatch = findNextMatch( from, to, currentLowerMatch );

        /*
         * Each iteration replaces the nodes between the previous match and the next match, then merges the children
         * of the matching nodes
         */
        while( nextMatch.indexFrom < from.getChildCount() && nextMatch.indexTo < to.getChildCount() )
        {

            // Both nodes are read before changeNodes shifts the indices, so they still refer to
            // the matched pair.
            MutableTreeNode fromNode = (MutableTreeNode)from.getChildAt( nextMatch.indexFrom );
            MutableTreeNode toNode = (MutableTreeNode)to.getChildAt( nextMatch.indexTo );

            if( !nextMatch.equals( currentLowerMatch ) )
            {
                // Inserting a from child into to detaches it from from, so from is emptied as the
                // merge proceeds. The returned diff moves the match to its new indices. Example:
                // last match 0,0 and next match from 3, to 2: two to nodes are removed and three
                // from nodes moved, giving to 2 - 2 + 3 = 3 and from 3 - 3 = 0.
                LRPosition diff = changeNodes( from, to, currentLowerMatch, nextMatch, toModel );
                nextMatch.indexTo += diff.indexTo;
                nextMatch.indexFrom += diff.indexFrom;
            }

            // merge the children of the matching nodes
            if( !fromNode.isLeaf() || !toNode.isLeaf() )
            {
                // Recursion happens only when at least one side has children.
                mergeTree( fromNode, toNode, toModel );
            }

            // increment changes nextMatch in place and returns it, so both names refer to one
            // object until nextMatch is reassigned.
            currentLowerMatch = nextMatch.increment();
            nextMatch = findNextMatch( from, to, currentLowerMatch );

        }

        // cleanup the rest of existing nodes that are not the same, if any
        if( !nextMatch.equals( currentLowerMatch ) )
        {
            // With no match left, findNextMatch returns both child counts. This call then drops
            // the remaining to children and moves in the remaining from children.
            changeNodes( from, to, currentLowerMatch, nextMatch, toModel );
        }

    }

    /**
     * Changes the tree to be the same beneath a parent node from {@link LRPosition lower} to an
     * {@link LRPosition upper} match. Does not change other indices of {@link MutableTreeNode to}.
     */
    private static LRPosition changeNodes( MutableTreeNode from, MutableTreeNode to, LRPosition lower,
                                           LRPosition upper, DefaultTreeModel toModel )
    {
        LRPosition diff = new LRPosition( 0, 0 );

        if( lower.indexFrom == upper.indexFrom && lower.indexTo == upper.indexTo )
        {
            return diff;
        }

        List<TreeNode> removedNodes = new ArrayList<TreeNode>();
        List<TreeNode> addedNodes = new ArrayList<TreeNode>();

        for( int i = lower.indexTo; i < upper.indexTo; i++ )
        {
            // Removal always happens at lower.indexTo, since each removal shifts the next node
            // down.
            removedNodes.add( to.getChildAt( lower.indexTo ) );
            to.remove( lower.indexTo );
            diff.indexTo--;
        }

        if( toModel != null && removedNodes.size() > 0 )
        {
            toModel.nodesWereRemoved( to, createIntArray( lower.indexTo, upper.indexTo ), removedNodes.toArray() );
        }

        for( int i = 0; i < upper.indexFrom - lower.indexFrom; i++ )
        {
            // upperFrom - lowerFrom = count of nodes to copy, diff.indexFrom has removed index changes
            MutableTreeNode node = (MutableTreeNode)from.getChildAt( lower.indexFrom + i + diff.indexFrom );
            addedNodes.add( node );
            // DefaultMutableTreeNode.insert throws IllegalStateException on a node that disallows
            // children, as the leaves built by TreeExtender do.
            if( !to.getAllowsChildren() && to instanceof DefaultMutableTreeNode )
            {
                ( (DefaultMutableTreeNode)to ).setAllowsChildren( true );
            }
            to.insert( node, lower.indexTo + i );
            diff.indexFrom--;
            diff.indexTo++;
        }

        if( toModel != null && addedNodes.size() > 0 )
        {
            toModel.nodesWereInserted( to,
                                       createIntArray( lower.indexTo, lower.indexTo + upper.indexFrom - lower.indexFrom ) );
        }

        return diff;
    }

    private static int[] createIntArray( int upperTo, int upperFrom )
    {
        // Returns the indices from the first argument up to, but excluding, the second; for
        // example, (2, 5) gives {2, 3, 4}.
        int[] array = new int[upperFrom - upperTo];
        for( int i = upperTo; i < upperFrom; i++ )
        {
            array[i - upperTo] = i;
        }
        return array;
    }

    /**
     * Increments the {@link MutableTreeNode} indices until the user objects are equal or <code>(node).equals()</code>
     * is true.
     * 
     * @param from the tree to merge from
     * @param to the current tree
     * @param startingPoint a set of indices to start with
     * @return a position where the node at {@link LRPosition#indexTo} is equal/equivalent to the node at
     *         {@link LRPosition#indexFrom}, or the very end of both trees.
     */
    private static LRPosition findNextMatch( MutableTreeNode from, MutableTreeNode to, final LRPosition startingPoint )
    {

        // The first to child that equals any from child at or after the starting point wins, so
        // the from children skipped before it count as new. When both parents are
        // DefaultMutableTreeNodes, user objects are compared instead of the nodes.
        int indexTo = startingPoint.indexTo;
        int indexFrom = startingPoint.indexFrom;
        // for each node in to
        for( ; indexTo < to.getChildCount(); indexTo++ )
        {
            TreeNode toNode = to.getChildAt( indexTo );
            // check all children nodes of from
            for( indexFrom = startingPoint.indexFrom; indexFrom < from.getChildCount(); indexFrom++ )
            {
                TreeNode fromNode = from.getChildAt( indexFrom );
                if( from instanceof DefaultMutableTreeNode && to instanceof DefaultMutableTreeNode )
                {
                    Object toUserObject = ( (DefaultMutableTreeNode)toNode ).getUserObject();
                    Object fromUserObject = ( (DefaultMutableTreeNode)fromNode ).getUserObject();
                    if( toUserObject == null ? fromUserObject == null : toUserObject.equals( fromUserObject ) )
                    {
                        return new LRPosition( indexFrom, indexTo );
                    }

                }
                else if( toNode.equals( fromNode ) )
                {
                    return new LRPosition( indexFrom, indexTo );
                }
            }
        }
        // With no match, the end of both child lists is reported, which stops the caller's loop.
        if( indexTo == to.getChildCount() )
        {
            indexFrom = from.getChildCount();
        }
        // there is no match
        return new LRPosition( indexFrom, indexTo );
    }

    /**
     * A small class holding the position of a match.
     * 
     */
    private static class LRPosition
    {
        /** the index of the matched node in the tree to search */
        private int indexFrom;

        /** the index of the matched node in the tree to be modified */
        private int indexTo;

        /**
         * Create a new {@link LRPosition}
         * 
         * @param from the index in the tree to search
         * @param to the index in the tree to be modified
         */
        public LRPosition( int from, int to )
        {
            this.indexFrom = from;
            this.indexTo = to;
        }

        private LRPosition increment()
        {
            indexFrom++;
            indexTo++;
            return this;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof LRPosition ) )
            {
                return false;
            }
            LRPosition other = (LRPosition)obj;
            return indexFrom == other.indexFrom && indexTo == other.indexTo;
        }

        @Override
        public String toString()
        {
            return "From:" + indexFrom + " To:" + indexTo;
        }

    }

}
