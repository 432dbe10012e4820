package com.inet.dbupdater.jobrunner.jobs;

/**
 * Creates or replaces a view.
 */
public class JobCreateView extends JobCreateRoutine {

    /**
     * @param state the state of the node: new or changed
     */
    public JobCreateView( int state ) {
        super( state );
    }
}
