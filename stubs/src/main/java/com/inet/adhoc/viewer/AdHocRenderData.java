// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

import com.inet.viewer.RenderData;

/**
 * The ad hoc report of a report view. Its location is "adhoc".
 */
public class AdHocRenderData implements RenderData {

    private final AdHocRenderDataCommunicator communicator;

    /**
     * @param communicator the connection to the ad hoc server
     */
    public AdHocRenderData( AdHocRenderDataCommunicator communicator ) {
        this.communicator = communicator;
    }

    @Override
    public String getReportLocation() {
        return "adhoc";
    }

    @Override
    public void stop() {
        // nothing renders
    }
}
