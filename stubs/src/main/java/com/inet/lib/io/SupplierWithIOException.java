// Stand-in for the platform's supplier that may throw an IOException, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.IOException;

/**
 * Supplier that may throw an IOException.
 * @param <T> the type of the supplied value
 */
@FunctionalInterface
public interface SupplierWithIOException<T> {

    /**
     * @return the value
     * @throws IOException if it can't be supplied
     */
    T get() throws IOException;
}
