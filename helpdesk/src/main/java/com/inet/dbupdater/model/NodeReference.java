/*
 * Describes one column of a foreign key as a node that takes no child elements and is identified
 * by the pair fk_name and fkcolumn_name. Only ondelete and onupdate report a default, which is
 * noaction. The six reference parameter names returned by getCIkeys are built once into a shared
 * static set.
 */
package com.inet.dbupdater.model;

import java.util.Arrays;
import java.util.HashSet;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A foreign key of a table: one element for each column.
 */
public class NodeReference extends Node {

    /**
     * What a foreign key does when the referenced row is deleted or its key is updated.
     */
    public enum onChange {
        cascade, restrict, noaction, setnull, setdefault
    }

    /**
     * Built once and handed out as the same instance by getCIkeys, so a caller that changes it
     * changes it for every reference.
     */
    private static final HashSet<String> CI_KEYS = new HashSet<>( Arrays.asList( IDatabaseInfos.REFERENCE_PARAM.fk_name.name(), IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name(),
                                                                                 IDatabaseInfos.REFERENCE_PARAM.pktable_name.name(), IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name(),
                                                                                 IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) );

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public String[] getKeyParamNames() {
        // Both names form the key because a multi-column foreign key has one element per column,
        // so fk_name alone would repeat.
        return new String[] { IDatabaseInfos.REFERENCE_PARAM.fk_name.name(), IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name() };
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public boolean hasDefault( String parameterName, DatabaseInfos dbDescription ) {
        return IDatabaseInfos.REFERENCE_PARAM.ondelete.name().equals( parameterName ) || IDatabaseInfos.REFERENCE_PARAM.onupdate.name().equals( parameterName );
    }

    @Override
    public String getDefault( String parameterName, DatabaseInfos dbDescription ) {
        // dbDescription is not consulted: "ondelete" gives "noaction", while "fk_name" gives null.
        return hasDefault( parameterName, dbDescription ) ? onChange.noaction.name() : null;
    }
}
