// Stand-in for the platform's task planner series, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.series;

import java.util.Map;

/**
 * A series gives one set of placeholder values for each run of the jobs of a task.
 */
public interface Series extends Iterable<Map<String, String>> {

    /**
     * Gives the series the values of the trigger that fired.
     * @param properties the trigger values
     */
    default void setTriggerProperties( Map<String, String> properties ) {
        // most series don't need them
    }

    /**
     * Called after the task ran over the whole series.
     * @param previewOnly true if the run was only a preview
     * @throws Exception if the clean up fails
     */
    void cleanUp( boolean previewOnly ) throws Exception;
}
