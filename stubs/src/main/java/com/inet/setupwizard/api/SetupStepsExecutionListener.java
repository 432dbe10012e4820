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
     * A step failed; the run stops.
     * @param failingStepMessage what failed
     * @param error the error
     * @param executedSteps the keys of the steps that ran before
     */
    default void executionFailed( String failingStepMessage, Throwable error, List<StepKey> executedSteps ) {
    }

    /**
     * The steps ran without failure.
     * @param serverWillRestart true if a step asked for a restart of the server
     * @param executedSteps the keys of the steps that ran
     * @throws Exception if the listener's work fails; it is logged
     */
    default void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps ) throws Exception {
    }

    /**
     * All steps ran.
     * @param serverWillRestart true if a step asked for a restart of the server
     */
    default void setupCompleted( boolean serverWillRestart ) {
    }
}
