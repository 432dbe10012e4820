package com.inet.dbupdater.jobrunner.jobs;

/**
 * Creates or replaces a sequence.
 */
public class JobCreateSequence extends JobCreateRoutine {

    /**
     * @param state the state of the node: new or changed
     */
    public JobCreateSequence( int state ) {
        super( state );
    }
}
