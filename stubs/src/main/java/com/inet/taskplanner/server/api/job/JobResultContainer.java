// Stand-in for the platform's task planner job results, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * What one run of a job gave: results and meta properties.
 */
public interface JobResultContainer {

    /**
     * @param flavor the kind
     * @param <T> the result type of the kind
     * @return the results of that kind
     */
    <T extends Result> List<T> getResults( ResultFlavor<T> flavor );

    /**
     * @return the meta properties (placeholder values) of the run
     */
    Map<String, String> getMetaProperties();
}
