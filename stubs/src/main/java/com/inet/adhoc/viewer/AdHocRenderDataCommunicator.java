// Stand-in for the platform's AdHocRenderDataCommunicator, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

/**
 * AdHocRenderDataCommunicator.
 */
public class AdHocRenderDataCommunicator {
}
