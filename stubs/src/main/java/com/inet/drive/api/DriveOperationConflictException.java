// Stand-in for the platform's drive conflict error, written from the program's calls; not the maker's code.
package com.inet.drive.api;

import java.io.IOException;

/**
 * A drive operation conflicts with the current state of an entry.
 */
public class DriveOperationConflictException extends IOException {

    /**
     * @param message the problem
     */
    public DriveOperationConflictException( String message ) {
        super( message );
    }
}
