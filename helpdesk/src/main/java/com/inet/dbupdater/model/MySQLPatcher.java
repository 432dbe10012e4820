package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * Adapts a model scanned from another database to MySQL before it is copied there: primary key indexes are named
 * PRIMARY, and RESTRICT references become NO ACTION. Returns the adapted copy of the source.
 */
public class MySQLPatcher implements IModelComparator {

    @Override
    public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos ) {
        if( source == null ) {
            return null;
        }
        Node copy = source.replicate( Node.STATE_NEW );
        patch( copy );
        return copy;
    }

    private void patch( Node node ) {
        if( node.getName() == NodeFactory.TAG.index && "true".equalsIgnoreCase( node.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() ) ) ) {
            node.readParameter( IDatabaseInfos.INDEX_PARAM.index_name.name(), "PRIMARY" );
        }
        if( node.getName() == NodeFactory.TAG.reference ) {
            for( IDatabaseInfos.REFERENCE_PARAM param : new IDatabaseInfos.REFERENCE_PARAM[] { IDatabaseInfos.REFERENCE_PARAM.ondelete, IDatabaseInfos.REFERENCE_PARAM.onupdate } ) {
                if( NodeReference.onChange.restrict.name().equalsIgnoreCase( node.getParameter( param.name() ) ) ) {
                    node.readParameter( param.name(), NodeReference.onChange.noaction.name() );
                }
            }
        }
        for( Node child : node.getAllChildren() ) {
            patch( child );
        }
    }
}
