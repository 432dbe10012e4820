// Stand-in for the platform's RendererPropertyKey, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * RendererPropertyKey.
 */
public class RendererPropertyKey<T> {
}
