/*
 * Auto setup step that moves JavaScript triggers from the old per-file storage into the
 * configuration by delegating to TriggerFileMigrator. It has pending tasks while the triggers key
 * is unset or empty, and it declares 25.4.148 as its migration version.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Step to migrate javascript triggers
 *
 */
public class TriggerFileMigrationStep extends AutoSetupStep
{
  private static final StepKey STEP_KEY = new StepKey( "TriggerFileEncodingCorrection" );

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "TriggerFileMigration.display" );
  }

  @Override
  public void execute( EmptyStepConfig options, Map<String, String> context )
    throws StepExecutionException
  {
    try
    {
      // Any exception from the migrator, checked or unchecked, is rethrown wrapped in
      // StepExecutionException.
      TriggerFileMigrator.run();
    }
    catch ( Exception e )
    {
      throw new StepExecutionException( e );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 7479 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig options )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "TriggerFileMigration.info" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    // A missing key falls back to the empty string, so an absent value and an empty value both
    // count as pending; any stored JSON, even an empty list, ends the pending state.
    return current.get( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), "" ).isEmpty();
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "25.4.148" );
  }
}
