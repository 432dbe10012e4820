// Stand-in for the platform's AdHocRenderData, written from the program's calls; not the maker's code.
package com.inet.adhoc.viewer;

/**
 * AdHocRenderData.
 */
public class AdHocRenderData {
}
