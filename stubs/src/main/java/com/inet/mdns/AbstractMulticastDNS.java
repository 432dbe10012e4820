// Stand-in for the platform's multicast DNS client, written from the program's calls; not the maker's code.
package com.inet.mdns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks for services in the local network by multicast DNS. This stand-in sends no network queries: it keeps
 * the listeners and finds no services, so that the callers fall back to a host that the user enters.
 */
public abstract class AbstractMulticastDNS {

    private final Map<String, List<ServiceListener>> listeners = new ConcurrentHashMap<>();

    /**
     * @param service the service type, for example "_http._tcp"
     * @param listener is told of the services found
     */
    public void queryService( String service, ServiceListener listener ) {
        listeners.computeIfAbsent( service, k -> new CopyOnWriteArrayList<>() ).add( listener );
    }

    /**
     * @param service the service type
     * @param listener the listener to remove
     */
    public void removeServiceListener( String service, ServiceListener listener ) {
        List<ServiceListener> list = listeners.get( service );
        if( list != null ) {
            list.remove( listener );
        }
    }

    /**
     * @param e an error of the lookup
     */
    protected abstract void logError( Throwable e );
}
