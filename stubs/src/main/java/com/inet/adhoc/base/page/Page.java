// Stand-in for the platform's Page, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

/**
 * Page.
 */
public class Page {
}
