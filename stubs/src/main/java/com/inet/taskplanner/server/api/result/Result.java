// Stand-in for the platform's task planner job result, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.result;

/**
 * A result of a job.
 */
public interface Result {

    /**
     * @return the kind of this result
     */
    ResultFlavor<?> getFlavor();
}
