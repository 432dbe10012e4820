// Stand-in for the platform's PageType, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

/**
 * PageType.
 */
public class PageType {
}
