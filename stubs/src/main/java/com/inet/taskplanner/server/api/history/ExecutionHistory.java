// Stand-in for the platform's task planner execution history, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The last runs of a task, oldest first.
 */
public class ExecutionHistory implements Serializable {

    private static final int MAX_ENTRIES = 20;

    private final ArrayList<HistoryEntry> entries = new ArrayList<>();

    /**
     * @return the last runs, oldest first
     */
    public synchronized List<? extends HistoryEntry> getLastExecutions() {
        return new ArrayList<>( entries );
    }

    /**
     * @param entry a new run
     */
    public synchronized void add( HistoryEntry entry ) {
        entries.add( entry );
        while( entries.size() > MAX_ENTRIES ) {
            entries.remove( 0 );
        }
    }
}
