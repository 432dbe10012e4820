// Stand-in for the platform's URLRenderData, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * URLRenderData.
 */
public class URLRenderData {
}
