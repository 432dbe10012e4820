/*
 * Holds a snapshot of indexer progress: whether indexing runs, how many items are already indexed
 * and how many are still to be indexed, all set once by the constructor and only read afterwards.
 */
package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;

@JsonData
public class IndexerStatus
{

    private boolean running;

    private long indexed;

    /**
     * Kept apart from indexed; the class derives no total or percentage from the two counts.
     */
    private long toBeIndexed;

    public IndexerStatus( boolean running, long indexed, long toBeIndexed )
    {
        super();
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
    }

    /**
     * @return the running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * @return the indexed
     */
    public long getIndexed()
    {
        return indexed;
    }

    /**
     * @return the toBeIndexed
     */
    public long getToBeIndexed()
    {
        return toBeIndexed;
    }

}
