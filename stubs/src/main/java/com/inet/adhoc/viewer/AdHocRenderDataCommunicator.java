// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

/**
 * The connection of an ad hoc report view to the ad hoc server.
 */
public interface AdHocRenderDataCommunicator {

    /**
     * @return sends the requests
     */
    IRequestHandler getRequestHandler();

    /**
     * @return creates the requests
     */
    IRequestFactory getRequestFactory();
}
