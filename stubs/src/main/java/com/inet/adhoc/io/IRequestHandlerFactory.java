// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.Locale;

import javax.management.ServiceNotFoundException;

/**
 * Creates the request handlers of the ad hoc server; the reporting plugin installs the instance.
 */
public abstract class IRequestHandlerFactory {

    private static IRequestHandlerFactory staticInstance;

    /**
     * @return the installed factory, or null
     */
    public static IRequestHandlerFactory getStaticInstance() {
        return staticInstance;
    }

    /**
     * @param factory the factory to install
     */
    protected static void setStaticInstance( IRequestHandlerFactory factory ) {
        staticInstance = factory;
    }

    /**
     * @param locale the client's locale
     * @return a handler for one client
     * @throws ServiceNotFoundException if the ad hoc service is not available
     */
    public abstract IRequestHandler createRequestHandler( Locale locale ) throws ServiceNotFoundException;

    /**
     * Stops the background work of the ad hoc server.
     */
    public abstract void shutDown();

    /**
     * Starts the background work of the ad hoc server again.
     */
    public abstract void restart();
}
