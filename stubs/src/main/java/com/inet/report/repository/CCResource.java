// Stand-in for the platform's CCResource, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * CCResource.
 */
public class CCResource {
}
