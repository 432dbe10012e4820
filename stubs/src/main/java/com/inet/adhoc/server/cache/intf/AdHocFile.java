// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * A file of a layout store.
 */
public interface AdHocFile {

    /**
     * @return the name
     */
    String getName();
}
