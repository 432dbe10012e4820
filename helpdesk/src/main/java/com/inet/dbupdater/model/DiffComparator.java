package com.inet.dbupdater.model;

import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * The default comparison of two models. The result mirrors the target: a node of the target that the source lacks
 * is new, a node whose parameters or content differ is changed, and a child of a compared node that only the source
 * has is removed. The data of a table that the source has already is no difference. Children are matched by their key, children without a key by their content. Every node of the
 * result references its source and target node (see {@link Node#setDiffReferences(Node, Node)}).
 */
public class DiffComparator implements IModelComparator {

    @Override
    public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos ) {
        if( source == null ) {
            return target.replicate( Node.STATE_NEW );
        }
        return compareNode( source, target, targetInfos );
    }

    /**
     * @return the difference of the pair, or null if they are the same
     */
    private Node compareNode( Node source, Node target, DatabaseInfos targetInfos ) {
        Node result = target.createEmptyClone();
        result.setState( Node.STATE_CHANGED );
        copyValues( target, result );
        result.setDiffReferences( source, target );
        boolean changed = !sameValues( source, target, targetInfos );

        List<Node> matchedSource = new ArrayList<>();
        for( Node targetChild : target.getAllChildren() ) {
            Node sourceChild = findMatch( source, targetChild, matchedSource );
            if( sourceChild == null && isDataOfExistingTable( source, targetChild ) ) {
                continue;
            }
            if( sourceChild == null ) {
                Node added = targetChild.replicate( Node.STATE_NEW );
                added.setDiffReferences( null, targetChild );
                result.addChild( added );
                changed = true;
            } else {
                matchedSource.add( sourceChild );
                Node childDiff = compareNode( sourceChild, targetChild, targetInfos );
                if( childDiff != null ) {
                    result.addChild( childDiff );
                    changed = true;
                }
            }
        }
        for( Node sourceChild : source.getAllChildren() ) {
            if( !containsInstance( matchedSource, sourceChild ) && result.getChildren( sourceChild.getName() ) != null ) {
                Node removed = sourceChild.replicate( Node.STATE_REMOVED );
                removed.setDiffReferences( sourceChild, null );
                result.addChild( removed );
                changed = true;
            }
        }
        return changed ? result : null;
    }

    /**
     * The data of the model fills a table when it is created: for a table that the source has already, it is no
     * difference.
     */
    private static boolean isDataOfExistingTable( Node source, Node targetChild ) {
        if( targetChild.getName() != NodeFactory.TAG.data ) {
            return false;
        }
        String table = targetChild.getParameter( "table" );
        return table != null && source.findChildMatching( table, NodeFactory.TAG.table ) != null;
    }

    private static boolean containsInstance( List<Node> list, Node node ) {
        for( Node n : list ) {
            if( n == node ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the child of the source that matches the target child and is not matched yet.
     */
    private static Node findMatch( Node source, Node targetChild, List<Node> matched ) {
        List<? extends Node> candidates = source.getChildren( targetChild.getName() );
        if( candidates == null ) {
            return null;
        }
        String key = targetChild.hasKey() ? targetChild.getKeyValueLowerCase() : null;
        for( Node candidate : candidates ) {
            if( containsInstance( matched, candidate ) ) {
                continue;
            }
            if( key != null ) {
                if( key.equals( candidate.getKeyValueLowerCase() ) ) {
                    return candidate;
                }
            } else if( same( candidate.getContent(), targetChild.getContent(), false ) ) {
                return candidate;
            }
        }
        return null;
    }

    private static void copyValues( Node from, Node to ) {
        for( String name : from.getParameterNames() ) {
            to.readParameter( name, from.getParameter( name ) );
        }
        to.readString( from.getContent() );
    }

    /**
     * Compares the parameters that the target defines, and the content. A parameter that only one side defines is
     * compared with the node's default for it.
     */
    private static boolean sameValues( Node source, Node target, DatabaseInfos targetInfos ) {
        for( String name : target.getParameterNames() ) {
            if( "schema".equalsIgnoreCase( name ) ) {
                continue;
            }
            String targetValue = target.getParameter( name );
            String sourceValue = source.isDefined( name ) ? source.getParameter( name ) : target.getDefault( name, targetInfos );
            if( targetValue != null && !source.isDefined( name ) && !target.hasDefault( name, targetInfos ) ) {
                return false;
            }
            if( !same( sourceValue, targetValue, target.getCIkeys().contains( name ) ) ) {
                return false;
            }
        }
        return same( source.getContent(), target.getContent(), false );
    }

    private static boolean same( String a, String b, boolean ignoreCase ) {
        if( a == null || b == null ) {
            return a == b;
        }
        a = a.trim().replaceAll( "\\s+", " " );
        b = b.trim().replaceAll( "\\s+", " " );
        return ignoreCase ? a.equalsIgnoreCase( b ) : a.equals( b );
    }
}
