// Stand-in for the platform's key with a display name, written from the program's calls; not the maker's code.
package com.inet.lib.i18n;

/**
 * A key with a display name.
 * @param <T> the type of the key
 */
public interface DisplayableKey<T> {

    /**
     * @return the key
     */
    T getKey();

    /**
     * @return the name to show
     */
    String getDisplayName();
}
