// Stand-in for the platform's multicast DNS client, written from the program's calls; not the maker's code.
package com.inet.mdns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks for services in the local network by multicast DNS. This stand-in sends no network queries: it keeps
 * the listeners, and services that this process announces with {@link #announce} reach them.
 */
public abstract class AbstractMulticastDNS {

    private static final Map<String, List<ServiceListener>> LISTENERS = new ConcurrentHashMap<>();

    /**
     * @param service the service type, for example "_http._tcp"
     * @param listener is told of the services found
     */
    public void queryService( String service, ServiceListener listener ) {
        LISTENERS.computeIfAbsent( service, k -> new CopyOnWriteArrayList<>() ).add( listener );
    }

    /**
     * @param service the service type
     * @param listener the listener to remove
     */
    public void removeServiceListener( String service, ServiceListener listener ) {
        List<ServiceListener> list = LISTENERS.get( service );
        if( list != null ) {
            list.remove( listener );
        }
    }

    /**
     * Tells the listeners of a service type of a service.
     * @param instance the service instance
     * @param service the service type
     * @param port the port
     * @param url the service's URL
     */
    public void announce( String instance, String service, int port, String url ) {
        for( ServiceListener listener : LISTENERS.getOrDefault( service, List.of() ) ) {
            try {
                listener.onServiceReceived( instance, service, port );
                listener.onTextReceived( "", url );
            } catch( RuntimeException e ) {
                logError( e );
            }
        }
    }

    /**
     * @param e an error of the lookup
     */
    protected abstract void logError( Throwable e );
}
