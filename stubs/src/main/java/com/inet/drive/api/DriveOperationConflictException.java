// Stand-in for the platform's drive conflict error, written from the program's calls; not the maker's code.
package com.inet.drive.api;

/**
 * A drive operation conflicts with the current state of an entry.
 */
public class DriveOperationConflictException extends RuntimeException {

    /**
     * @param message the problem
     */
    public DriveOperationConflictException( String message ) {
        super( message );
    }
}
