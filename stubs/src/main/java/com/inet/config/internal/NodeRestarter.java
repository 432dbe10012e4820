// Stand-in for the platform's restart of the server nodes, written from the program's calls; not the maker's code.
package com.inet.config.internal;

/**
 * Restarts the server nodes. This build runs one node inside one process, which can't restart itself: the
 * call does nothing and the new settings take effect at the next start.
 */
public class NodeRestarter {

    /** Restarts all server nodes: nothing to do for the single node of this build. */
    public static void restartAllServerNodes() {
        // a single node in this process: nothing to restart
    }
}
