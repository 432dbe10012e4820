// Stand-in for the platform's PageComponent, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.page;

/**
 * PageComponent.
 */
public class PageComponent {
}
