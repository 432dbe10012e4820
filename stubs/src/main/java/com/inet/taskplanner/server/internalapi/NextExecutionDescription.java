// Stand-in for the platform's task planner next run description, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.internalapi;

/**
 * When a task runs next.
 */
public class NextExecutionDescription {

    private final long timestamp;
    private final boolean exact;

    /**
     * @param timestamp the time in milliseconds, 0 if it can't be computed
     * @param exact false if the time is only about right
     */
    public NextExecutionDescription( long timestamp, boolean exact ) {
        this.timestamp = timestamp;
        this.exact = exact;
    }

    /**
     * @return the time in milliseconds, 0 if it can't be computed
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return false if the time is only about right
     */
    public boolean isExact() {
        return exact;
    }
}
