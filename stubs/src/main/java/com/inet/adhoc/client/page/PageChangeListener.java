// Stand-in for the platform's PageChangeListener, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.page;

/**
 * PageChangeListener.
 */
public class PageChangeListener {
}
