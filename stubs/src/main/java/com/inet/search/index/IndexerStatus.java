// Stand-in for the platform's indexer status, written from the program's calls; not the maker's code.
package com.inet.search.index;

/**
 * The state of an index: whether it is being filled and how far.
 */
public class IndexerStatus {

    private final boolean running;

    private final long indexed;

    private final long toBeIndexed;

    private final long duration;

    /**
     * Creates a status.
     * @param running true while the index is being filled
     * @param indexed the entries in the index
     * @param toBeIndexed the entries to put into the index; -1 if unknown
     */
    public IndexerStatus( boolean running, long indexed, long toBeIndexed ) {
        this( running, indexed, toBeIndexed, 0 );
    }

    /**
     * Creates a status.
     * @param running true while the index is being filled
     * @param indexed the entries in the index
     * @param toBeIndexed the entries to put into the index; -1 if unknown
     * @param duration the milliseconds the last filling took
     */
    public IndexerStatus( boolean running, long indexed, long toBeIndexed, long duration ) {
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
        this.duration = duration;
    }

    /**
     * @return true while the index is being filled
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the entries in the index
     */
    public long getIndexed() {
        return indexed;
    }

    /**
     * @return the entries to put into the index; -1 if unknown
     */
    public long getToBeIndexed() {
        return toBeIndexed;
    }

    /**
     * @return the counts as text
     */
    public String getStatistics() {
        return indexed + (toBeIndexed >= 0 ? " / " + toBeIndexed : "");
    }
}
