package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * DB model patcher for MySQL tag replacement strategies
 */
public class MySQLModelPatcher extends ModelPatcherBase {

    /**
     * replacement of strategies for MySQL specific structures
     *
     * @param toReplace node to replace
     * @return the node
     */
    @Override
    public Node replaceNode( final Node toReplace ) {
        if( toReplace != null ) {
            NodeFactory.TAG nodeName = toReplace.getName();

            //replace primary key with the index name PRIMARY
            if( nodeName == NodeFactory.TAG.index ) {
                // Only the exact lowercase string "true" marks a primary key here.
                if( "true".equals( toReplace.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() ) ) ) {
                    toReplace.readParameter( IDatabaseInfos.INDEX_PARAM.index_name.name(), "PRIMARY" );
                }
            }

            //references on mysql are set noaction
            if( nodeName == NodeFactory.TAG.reference ) {
                // The comparison ignores case, so "RESTRICT" is rewritten too; a missing parameter
                // never matches and stays unset.
                if( NodeReference.onChange.restrict.name().equalsIgnoreCase( toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) ) {
                    toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.noaction.name() );
                }
                if( NodeReference.onChange.restrict.name().equalsIgnoreCase( toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) ) ) {
                    toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name(), NodeReference.onChange.noaction.name() );
                }
            }

            //in mysql case the datatypes on functions return values are set to lower case
            if( toReplace.getParent() != null
                    && toReplace.getParent().getName() == NodeFactory.TAG.function ) {
                // Only column nodes whose direct parent is a function are lowercased.
                if( nodeName == NodeFactory.TAG.column ) {
                    if( toReplace.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ) != null ) {
                        toReplace.readParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name(), toReplace.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ).
                                toLowerCase() );
                    }
                }
            }
        }

        // Every node, including null and nodes that matched none of the rules below, still goes
        // through the base patcher, after the MySQL changes have been applied.
        return super.replaceNode( toReplace );
    }
}
