// Stand-in for the platform's AI provider connection, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

/**
 * The connection to an AI provider.
 */
public interface Communicator {

    /**
     * Sends the request; the handler of the request gets the response.
     * @param request the request
     */
    void runRequest( AIRequest request );
}
