// Stand-in for the platform's scope that ends with close, written from the program's calls; not the maker's code.
package com.inet.lib.util;

/**
 * A scope that is ended with close, in a try-with-resources block.
 */
public interface Scope extends AutoCloseable {

    /**
     * Ends the scope.
     */
    @Override
    void close();
}
