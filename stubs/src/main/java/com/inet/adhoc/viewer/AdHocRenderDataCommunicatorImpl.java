// Stand-in for the platform's AdHocRenderDataCommunicatorImpl, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

/**
 * AdHocRenderDataCommunicatorImpl.
 */
public class AdHocRenderDataCommunicatorImpl {
}
