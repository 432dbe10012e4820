// Stand-in for the platform's task planner job summary, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;

import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;

/**
 * The summary of a job and of its condition.
 */
public class JobSummaryInfo extends SummaryInfo {

    private final List<SummaryEntry> conditionEntries;

    /**
     * @param entries the lines of the job
     * @param conditionEntries the lines of the condition
     */
    public JobSummaryInfo( List<SummaryEntry> entries, List<SummaryEntry> conditionEntries ) {
        super( entries );
        this.conditionEntries = conditionEntries == null ? new ArrayList<>() : conditionEntries;
    }
}
