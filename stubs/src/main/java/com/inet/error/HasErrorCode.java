// Stand-in for the platform's exception with an error code, written from the program's calls; not the maker's code.
package com.inet.error;

/**
 * An exception that carries the number of an error code.
 */
public interface HasErrorCode {

    /**
     * @return the number of the error code
     */
    int getErrorCode();
}
