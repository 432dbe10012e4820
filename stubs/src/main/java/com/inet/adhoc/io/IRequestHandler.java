// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * Answers the requests of the ad hoc client.
 */
public interface IRequestHandler {

    /**
     * @param request the request
     * @param ignoreTimeout true if the request may take any time
     * @return the answer
     * @throws ResponseException if the request failed
     */
    IResponse handleRequest( IRequest request, boolean ignoreTimeout ) throws ResponseException;

    /**
     * @return the name of the handler (of its server)
     */
    String getName();

    /**
     * @return the locale of the user
     */
    java.util.Locale getUserLocale();

    /**
     * @return true if the requests go to another machine
     */
    boolean isRemote();
}
