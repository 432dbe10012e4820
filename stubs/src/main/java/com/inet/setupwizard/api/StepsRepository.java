// Stand-in for the platform's repository of setup steps, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered setup steps, in the order of their priorities.
 */
public class StepsRepository {

    private final List<SetupStep<?>> steps;

    /**
     * @param steps the steps
     */
    public StepsRepository( List<SetupStep<?>> steps ) {
        this.steps = new ArrayList<>( steps );
        this.steps.sort( ( a, b ) -> a.getPriority().compareTo( b.getPriority() ) );
    }

    /**
     * @return the steps in their order
     */
    public List<SetupStep<?>> getSteps() {
        return steps;
    }

    /**
     * @param key the key of a step
     * @return the step, or null
     */
    public SetupStep<?> get( StepKey key ) {
        for( SetupStep<?> step : steps ) {
            if( step.stepKey().equals( key ) ) {
                return step;
            }
        }
        return null;
    }
}
