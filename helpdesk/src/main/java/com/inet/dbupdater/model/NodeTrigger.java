package com.inet.dbupdater.model;

import java.util.Arrays;
import java.util.HashSet;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A trigger: parameters name, table, timing (BEFORE, AFTER) and event (INSERT, UPDATE, DELETE); the content is the
 * trigger body.
 */
public class NodeTrigger extends NodeWithContent.Named {

    @Override
    public HashSet<String> getCIkeys() {
        return new HashSet<>( Arrays.asList( IDatabaseInfos.TRIGGER_PARAM.name.name(), IDatabaseInfos.TRIGGER_PARAM.table.name(), IDatabaseInfos.TRIGGER_PARAM.timing.name(),
                                             IDatabaseInfos.TRIGGER_PARAM.event.name() ) );
    }
}
