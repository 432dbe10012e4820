// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

/**
 * The connection of an ad hoc report view to the ad hoc server, through the client's handler.
 */
public class AdHocRenderDataCommunicatorImpl implements AdHocRenderDataCommunicator {

    private final IRequestHandler handler;

    private final IRequestFactory factory;

    /**
     * @param handler sends the requests
     * @param factory creates the requests
     */
    public AdHocRenderDataCommunicatorImpl( IRequestHandler handler, IRequestFactory factory ) {
        this.handler = handler;
        this.factory = factory;
    }

    @Override
    public IRequestHandler getRequestHandler() {
        return handler;
    }

    @Override
    public IRequestFactory getRequestFactory() {
        return factory;
    }
}
