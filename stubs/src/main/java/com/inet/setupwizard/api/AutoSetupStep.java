// Stand-in for the platform's automatic setup step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * A setup step without settings that runs without asking, usually a migration of data to a newer version.
 */
public abstract class AutoSetupStep extends SetupStep<EmptyStepConfig> {

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig currentConfig,
                                                StepKey key ) {
        return currentConfig != null ? currentConfig : new EmptyStepConfig();
    }

    /**
     * Waits, before the step's work, until what the step needs is ready; this one needs nothing.
     */
    protected void waitForVeto() {
    }
}
