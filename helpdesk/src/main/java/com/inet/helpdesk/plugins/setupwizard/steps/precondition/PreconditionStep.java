/*
 * Setup step that runs the preconditions of a PreconditionChecker and has no configuration of its
 * own. Problems are shown while validating the config, and on execution any error stops the step
 * with an exception. The checks run anew on each call, so each result reflects the current
 * configuration and filesystem. The step is pending in every installation mode except NOTHING and
 * runs once per setup at priority 0. It only exposes its resources while errors exist.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.precondition;

import static com.inet.helpdesk.plugins.setupwizard.SetupModeDetector.isMode;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.net.URL;
import java.util.Map;

/**
 *  This step ensure that all preconditions are fulfilled, for running Helpdesk properly.
 * 
 *
 */
public class PreconditionStep extends SetupStep<EmptyStepConfig> {
  
  public static final StepKey KEY = new StepKey("preCondition");

  /**
   * Set by the constructor and used by every check call, so it must not be null.
   */
  private PreconditionChecker checker;

  /**
   * @param checker checker for the preconditions
   */
  public PreconditionStep(PreconditionChecker checker) {
    this.checker = checker;
  }

  @Override
  public StepKey stepKey() {
    return KEY;
  }

  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("precondition.displayname");
  }

  @Override
  public boolean hasPendingTasks() {
    return !isMode(InstallationMode.NOTHING);
  }

  @Override
  public ExecutionRestriction getExecutionRestriction() {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
    return false;
  }

  @Override
  public SetupStepProblems findProblemsWithConfig(EmptyStepConfig stepConfig) {
    return checker.checkPreconditions();
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    SetupStepProblems problems = checker.checkPreconditions();
    // The null check lets a checker returning null count as having no problems.
    if (problems != null && problems.hasErrors()) {
      throw new StepExecutionException(problems.getErrors().get(0)); // only the first error is reported
    }
  }

  @Override
  public SetupStepPriority getPriority() {
    return StepPriorities.PRIORITY_0;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("precondition.executionMessage");
  }

  @Override
  public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository,
                                             EmptyStepConfig previousStepConfig, StepKey changedStep) {
    // Each call yields a fresh empty config, since the step keeps no settings.
    return new EmptyStepConfig();
  }

  @Override
  public URL resourceURL(String resourceName) {
    // Resources come from the base class only while the preconditions fail; with no errors null is
    // returned, so the step then offers no resources.
    SetupStepProblems problems = checker.checkPreconditions();
    if (problems != null && problems.hasErrors()) {
      return super.resourceURL(resourceName);
    }
    return null;
  }

}
