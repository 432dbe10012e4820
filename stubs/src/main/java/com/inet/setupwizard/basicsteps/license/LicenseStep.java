// Stand-in for the platform's licence setup step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.license;

import java.util.Map;
import java.util.function.Supplier;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

/**
 * The setup step that would ask for a licence key. No key can be entered in this stand-in, so it has no pending
 * task and installs nothing: the server keeps running without a licence.
 */
public abstract class LicenseStep extends SetupStep<EmptyStepConfig> {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "license" );

    /**
     * @param checker checks entered keys
     * @param trialKeyProvider supplies a trial key
     * @param additionalData data sent with a key request
     */
    public LicenseStep( LicenseStepConfigChecker checker, TrialLicenseKeyProvider trialKeyProvider, Supplier<Map<String, String>> additionalData ) {
    }

    /**
     * @return false: no licence key can be entered here
     */
    @Override
    public boolean hasPendingTasks() {
        return false;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "License";
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 10 );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig currentConfig, StepKey key ) {
        return currentConfig != null ? currentConfig : new EmptyStepConfig();
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        throw new StepExecutionException( "No licence key can be installed." );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return this::getStepDisplayName;
    }
}
