package com.inet.taskplanner.server.api.result;

// Stand-in for the platform's task planner job result, written from the program's calls; not the maker's code.

/**
 * A result of a job.
 */
public interface Result {

    /**
     * @return the kind of this result
     */
    ResultFlavor<?> getFlavor();
}
