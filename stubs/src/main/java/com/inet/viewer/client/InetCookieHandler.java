// Stand-in for the platform's InetCookieHandler, written from the program's calls; not the maker's code.
package com.inet.viewer.client;

/**
 * InetCookieHandler.
 */
public class InetCookieHandler {
}
