// Stand-in for the platform's task planner summary, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary of a task part.
 */
public class SummaryInfo {

    private final List<SummaryEntry> entries;

    /**
     * @param entries the lines
     */
    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    /**
     * @return the lines
     */
    public List<SummaryEntry> getEntries() {
        return entries;
    }
}
