package com.inet.dbupdater.jobrunner.jobs;

/**
 * Creates or replaces a function.
 */
public class JobCreateFunction extends JobCreateRoutine {

    /**
     * @param state the state of the node: new or changed
     */
    public JobCreateFunction( int state ) {
        super( state );
    }
}
