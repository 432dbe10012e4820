// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * Where a report view gets its report from.
 */
public interface RenderData {

    /**
     * @return the location of the report
     */
    String getReportLocation();

    /**
     * Stops a running rendering.
     */
    void stop();
}
