// Stand-in for the platform's AI tool error, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

/**
 * The parameters of a tool call are wrong.
 */
public class AIToolException extends Exception {

    /**
     * @param message the problem
     */
    public AIToolException( String message ) {
        super( message );
    }
}
