// Stand-in for the platform's setup step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.shared.utils.Version;

/**
 * A step of the setup that runs at the first start and after updates, in the order of its priority, if it has
 * pending tasks.
 * @param <C> the type of its settings
 */
public abstract class SetupStep<C extends StepConfiguration> {

    /** How often a step runs. */
    public enum ExecutionRestriction {
        /** In every setup run in which it has pending tasks. */
        ALWAYS,
        /** At most once in a setup run. */
        ONCE_PER_SETUP,
        /** Once ever. */
        ONLY_ONCE
    }

    private StepExecutionProgressListener progressListener;

    /**
     * @return the key of the step
     */
    public abstract StepKey stepKey();

    /**
     * @return the name to show
     */
    public abstract String getStepDisplayName();

    /**
     * @return true if the step has work to do
     */
    public abstract boolean hasPendingTasks();

    /**
     * @return the place of the step in the order
     */
    public abstract SetupStepPriority getPriority();

    /**
     * Runs the step.
     * @param config the settings
     * @param metaData values that the steps of this run share
     * @throws StepExecutionException if the step fails
     */
    public abstract void execute( C config, Map<String, String> metaData ) throws StepExecutionException;

    /**
     * @param config the settings
     * @return the message shown while the step runs
     */
    public abstract InfoMessageGetter getExecutionInfoMessage( C config );

    /**
     * Returns the settings to run with.
     * @param storage the settings of the steps of this run
     * @param repository all steps
     * @param currentConfig the settings so far, or null
     * @param key the key of this step
     * @return the settings; by default the given ones
     */
    public C updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, C currentConfig, StepKey key ) {
        return currentConfig;
    }

    /**
     * @param config the settings
     * @return the problems of the settings; by default none
     */
    public SetupStepProblems findProblemsWithConfig( C config ) {
        return new SetupStepProblems();
    }

    /**
     * @return how often the step runs
     */
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ALWAYS;
    }

    /**
     * @param config the settings
     * @return true if the step changes data in a way that an older version can't read
     */
    public boolean willPerformIrreversibleMigration( C config ) {
        return false;
    }

    /**
     * @param config the settings
     * @return true if the server must restart after the step
     */
    public boolean doesRequireToRestartServerAfterExecution( C config ) {
        return false;
    }

    /**
     * @return calls of the setup application that the step offers
     */
    public List<ServiceMethod<?, ?>> getServiceMethods() {
        return Collections.emptyList();
    }

    /**
     * @return the version the step migrates to, or null if it is no migration; the step is left out if its plugin was
     *         already set up with this version or a newer one, or with its current version
     */
    public Version getMigrationVersion() {
        return null;
    }

    /**
     * Returns a resource of the step's pages, found beside the step's class.
     * @param path the path of the resource, relative to the step's class
     * @return the URL, or null if there is none
     */
    public URL resourceURL( String path ) {
        return getClass().getResource( path );
    }

    /**
     * @return the version of this step's plugin that the last complete setup ran with, or null on a new installation
     */
    public Version getLastMigratedVersionOfThisPlugin() {
        String pluginId = ServerPluginManager.getInstance().getPluginIDForExtension( this );
        return pluginId == null ? null : getLastMigratedVersionOf( pluginId );
    }

    /**
     * @param pluginId the id of a plugin
     * @return the version of the plugin that the last complete setup ran with, or null if none did
     */
    public Version getLastMigratedVersionOf( String pluginId ) {
        return SetupWizardPlugin.getMigratedVersion( pluginId );
    }

    /**
     * @return the listener for the progress of the running step; never null
     */
    public StepExecutionProgressListener getStepExecutionProgressListener() {
        StepExecutionProgressListener listener = progressListener;
        return listener != null ? listener : info -> {};
    }

    /**
     * @param listener the listener for the progress
     */
    public void setStepExecutionProgressListener( StepExecutionProgressListener listener ) {
        this.progressListener = listener;
    }

    /**
     * Removes the listener for the progress.
     */
    public void removeStepExecutionProgressListener() {
        this.progressListener = null;
    }
}
