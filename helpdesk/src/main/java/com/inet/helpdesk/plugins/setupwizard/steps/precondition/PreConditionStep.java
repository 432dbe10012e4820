/*
 * Runs SetupPreconditions as a wizard step at priority zero whenever the last setup mode check
 * found something to do. The same check is repeated in findProblemsWithConfig, execute and
 * resourceURL, so each call sees the current state rather than a stored result. Problems found
 * while configuring are handed to the wizard, execute fails on the first error, and the step's
 * resources are served only while errors exist.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.precondition;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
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
 * Setup Step to check some preconditions of the initial helpdesk start
 */
public class PreConditionStep extends SetupStep<EmptyStepConfig>
{

  public static final StepKey preConditionStepKey = new StepKey( "preCondition" );

  /**
   * Helper that performs the checks; it is supplied by the constructor and used by every check.
   */
  private SetupPreconditions preconditions;

  /**
   * @param preconditions helper to check preconditions
   */
  public PreConditionStep( SetupPreconditions preconditions )
  {
    this.preconditions = preconditions;
  }

  @Override
  public StepKey stepKey()
  {
    return preConditionStepKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "precondition.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Only mode NOTHING makes the step idle; every other mode runs the checks.
    return !HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.NOTHING );
  }

  @Override
  public ExecutionRestriction getExecutionRestriction()
  {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
  {
    return false;
  }

  @Override
  public SetupStepProblems findProblemsWithConfig( EmptyStepConfig stepConfig )
  {
    return preconditions.checkPreconditions();
  }

  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> oldValues ) throws StepExecutionException
  {
    SetupStepProblems problems = preconditions.checkPreconditions();
    if ( problems != null && problems.hasErrors() )
    {
      // Only the first error becomes the exception's cause; a null result, or one whose hasErrors
      // is false, lets execution pass.
      throw new StepExecutionException( problems.getErrors().get( 0 ) );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority0;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "precondition.executionMessage" );
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configStorage, StepsRepository stepsRepository, EmptyStepConfig currentStepConfig, StepKey stepKey )
  {
    return new EmptyStepConfig();
  }

  @Override
  public URL resourceURL( String path )
  {
    // With no errors, null is returned instead of the superclass lookup, so no resource is found
    // for any path; with errors, the normal lookup applies.
    SetupStepProblems problems = preconditions.checkPreconditions();
    if ( problems != null && problems.hasErrors() )
    {
      return super.resourceURL( path );
    }
    else
    {
      return null;
    }
  }
}
