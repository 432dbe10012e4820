package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Compares a source and a target model of the same level and returns the tree of their differences.
 */
public interface IModelComparator {

    /**
     * @param source the current state, may be null
     * @param target the requested state
     * @param sourceInfos the source database or null
     * @param targetInfos the target database or null
     * @return the differences, each node marked with its state ({@link Node#STATE_NEW}, {@link Node#STATE_CHANGED},
     *         {@link Node#STATE_REMOVED}); null if there are none
     */
    Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos );
}
