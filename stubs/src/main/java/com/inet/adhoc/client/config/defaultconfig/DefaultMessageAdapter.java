// Stand-in for the platform's DefaultMessageAdapter, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.config.defaultconfig;

/**
 * DefaultMessageAdapter.
 */
public class DefaultMessageAdapter {
}
