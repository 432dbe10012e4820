// Stand-in for the platform's setup step progress listener, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * Receives the progress of a running step.
 */
@FunctionalInterface
public interface StepExecutionProgressListener {

    /**
     * @param info the progress
     */
    void progressInfoUpdated( StepExecutionProgressInfo info );
}
