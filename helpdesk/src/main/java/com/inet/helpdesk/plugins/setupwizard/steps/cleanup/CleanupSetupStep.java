/*
 * Removes leftover folders from the installation directory whenever the last setup check found any
 * mode other than NOTHING. execute hands each of the three paths to deleteFolder in turn: the
 * relative ../Client/classes and ../Client/hilfe, and the path held by
 * DatabaseSetupStep.sqlExpressInstaller. IO failures are only logged, so a folder that cannot be
 * removed does not stop the step. The step takes an empty configuration, needs no server restart
 * and is limited to one run per setup.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.cleanup;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * A {@link SetupStep} which removes the old classes, hilfe folder and sql installer 
 * from the folder structure.
 */
public class CleanupSetupStep extends SetupStep<EmptyStepConfig> {
    


    /**
	 * The step key
	 */
	public static final StepKey STEP_KEY = new StepKey("cleanup");
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StepKey stepKey() {
		return STEP_KEY;
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStepDisplayName() {
		return HelpDeskSetupWizardPlugin.MSG.getMsg("cleanup.displayName");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPendingTasks() {
        // Uses the mode stored by the last check, so any mode except NOTHING, a new installation
        // included, makes the step pending.
        return HelpDeskSetupModeChecker.modeOfTheLastCheck() != HelpDeskSetupMode.NOTHING;
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig config) {
        return false;
    }
	
    /**
    * {@inheritDoc}
    */
    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
        // Relative paths resolve against the process working directory, so what gets deleted
        // depends on where the server was started.
        deleteFolder(Paths.get("../Client/classes"));
        deleteFolder(Paths.get("../Client/hilfe"));
        deleteFolder(DatabaseSetupStep.sqlExpressInstaller);
    }

    /**
     * Paths that do not exist are skipped silently; the second existence check after deleteDir
     * picks between a warning and an info log, so a deletion that leaves the path behind without
     * throwing is still reported.
     */
    private void deleteFolder(Path path) {
        if (Files.exists(path)) {
            try {
                IOFunctions.deleteDir(path);
                if (Files.exists(path)) {
                    SetupLogger.LOGGER.warn(String.format("[CleanUp] Cannot delete %s",path.toString()));
                } else {
                    SetupLogger.LOGGER.info("[CleanUp] Deleted " + path.toString());
                }
            } catch (IOException e) {
                // Both the exception and a readable message are logged, and the method returns
                // normally so the remaining folders are still attempted.
                SetupLogger.LOGGER.warn(e);
                SetupLogger.LOGGER.warn(String.format("[CleanUp] Cannot delete %s",path.toString()));
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SetupStepPriority getPriority() {
		return SetupStepPriorities.priority25000;
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig config) {
		return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("cleanup.executionMessage");
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage configStorage, StepsRepository repository,
            EmptyStepConfig previousGlobalConfig, StepKey stepKey) {
        // There is nothing to configure, so a fresh empty config is returned even when a previous
        // one exists.
        return new EmptyStepConfig();
    }
	
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }
}
