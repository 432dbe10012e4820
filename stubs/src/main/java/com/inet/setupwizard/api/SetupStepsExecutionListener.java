// Stand-in for the platform's setup execution listener, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.List;

/**
 * Told when a setup run starts and ends.
 */
public interface SetupStepsExecutionListener {

    /**
     * The steps start.
     * @param stepsToExecute the keys of the steps that will run
     */
    default void executionStarted( List<StepKey> stepsToExecute ) {
    }

    /**
     * All steps ran.
     * @param serverWillRestart true if a step asked for a restart of the server
     */
    default void setupCompleted( boolean serverWillRestart ) {
    }
}
