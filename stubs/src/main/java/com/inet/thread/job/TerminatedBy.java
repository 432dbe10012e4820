// Stand-in for the platform's reasons for ending a job, written from the program's calls; not the maker's code.
package com.inet.thread.job;

/**
 * Who ended a job.
 */
public enum TerminatedBy {
    /** A user or the program asked for it. */
    REQUEST,
    /** The server shuts down. */
    SHUTDOWN
}
