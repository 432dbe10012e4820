// Stand-in for the platform's mDNS service listener, written from the program's calls; not the maker's code.
package com.inet.mdns;

/**
 * Is told of the services that a multicast DNS query finds.
 */
public interface ServiceListener {

    /**
     * @param instance the service instance
     * @param service the service type
     * @param port the service's port
     */
    void onServiceReceived( String instance, String service, int port );

    /**
     * @param txt the service's text record
     * @param url the service's URL
     */
    void onTextReceived( String txt, String url );
}
