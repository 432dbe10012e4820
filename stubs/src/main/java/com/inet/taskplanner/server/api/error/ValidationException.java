// Stand-in for the platform's task planner validation error, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.error;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A definition of a task part is not valid.
 */
public class ValidationException extends Exception {

    private final List<String> messages;

    /**
     * @param messages the problems
     */
    public ValidationException( String... messages ) {
        super( String.join( "\n", messages ) );
        this.messages = Collections.unmodifiableList( Arrays.asList( messages ) );
    }

    /**
     * @param messages the problems
     */
    public ValidationException( List<String> messages ) {
        this( messages.toArray( new String[0] ) );
    }
}
