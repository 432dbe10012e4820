/*
 * Represents a column of a table or function, or one column of an index. Such a node has no
 * children. An index is keyed by index name plus column name because each indexed column is its
 * own element. A fixed set of names and types compares without case, and three boolean flags
 * default to false.
 */
package com.inet.dbupdater.model;

import java.util.Arrays;
import java.util.HashSet;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A column of a table or function, or one column of an index.
 */
public class NodeElement extends Node {

    /**
     * Every call of getCIkeys returns this same static set object.
     */
    private static final HashSet<String> CI_KEYS = new HashSet<>( Arrays.asList( IDatabaseInfos.COLUMN_PARAM.column_name.name(), IDatabaseInfos.COLUMN_PARAM.type_name.name(),
                                                                                 IDatabaseInfos.INDEX_PARAM.index_name.name(), IDatabaseInfos.COLUMN_PARAM.column_def.name() ) );

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return null;
    }

    @Override
    public String[] getKeyParamNames() {
        // The key depends on the tag the factory set: the same class serves both column and index
        // elements.
        if( getName() == NodeFactory.TAG.index ) {
            return new String[] { IDatabaseInfos.INDEX_PARAM.index_name.name(), IDatabaseInfos.INDEX_PARAM.column_name.name() };
        }
        return new String[] { IDatabaseInfos.COLUMN_PARAM.column_name.name() };
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public boolean hasDefault( String parameterName, DatabaseInfos dbDescription ) {
        // With these defaults, a source that omits isnotnullable matches a target that gives
        // "false", since the comparison uses "false" for the missing side. A target value of
        // "true" still counts as a change.
        return IDatabaseInfos.COLUMN_PARAM.isnotnullable.name().equals( parameterName ) || IDatabaseInfos.COLUMN_PARAM.isautoincrement.name().equals( parameterName )
               || IDatabaseInfos.INDEX_PARAM.isprimarykey.name().equals( parameterName );
    }

    @Override
    public String getDefault( String parameterName, DatabaseInfos dbDescription ) {
        return hasDefault( parameterName, dbDescription ) ? "false" : null;
    }
}
