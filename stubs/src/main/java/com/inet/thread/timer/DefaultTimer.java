// Stand-in for the platform's shared timer, written from the program's calls; not the maker's code.
package com.inet.thread.timer;

import java.util.Timer;

/**
 * The timer that the server shares for its periodic tasks.
 */
public class DefaultTimer extends Timer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private DefaultTimer() {
        super( "DefaultTimer", true );
    }

    /**
     * @return the shared timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }
}
