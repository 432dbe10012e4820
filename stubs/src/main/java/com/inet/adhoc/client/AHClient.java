// Stand-in for the platform's AHClient, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

/**
 * AHClient.
 */
public class AHClient {
}
