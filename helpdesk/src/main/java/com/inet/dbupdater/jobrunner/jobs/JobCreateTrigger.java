package com.inet.dbupdater.jobrunner.jobs;

/**
 * Creates or replaces a trigger.
 */
public class JobCreateTrigger extends JobCreateRoutine {

    /**
     * @param state the state of the node: new or changed
     */
    public JobCreateTrigger( int state ) {
        super( state );
    }
}
