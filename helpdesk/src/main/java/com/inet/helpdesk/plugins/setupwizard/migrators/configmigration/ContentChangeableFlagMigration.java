package com.inet.helpdesk.plugins.setupwizard.migrators.configmigration;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.Map;

/**
 * This Migrator checks if the Admin had the old client Start option "Allow Bearbeiten" activated.
 * If it was activated it sets the Content Changeable when Closed flag in the configuration, otherwise it resets it.
 *
 */
public class ContentChangeableFlagMigration extends AutoSetupStep
{

  /**
   * key based on the name of the migrator.
   *
   * @return the key
   */
  @Override
  public StepKey stepKey()
  {
    return new StepKey( "migrateContentChangeableFlag" );
  }

  /**
   * translated name of the Migration step.
   *
   * @return the translation
   */
  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migrateContentChangeableStep" );
  }

  /**
   * Check if it has pending tasks that have to be executed by a step
   *
   * @return true if the migration has pending tasks
   */
  @Override
  public boolean hasPendingTasks()
  {
    // The step always runs and always writes the flag, so any value set earlier is replaced by the
    // one derived from the start option.
    return true;
  }

  /**
   * The Version in which this migration was added
   *
   * @return {@link Version}
   */
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "23.4" );
  }

  /**
   * Run this migration step
   *
   * @param stepConfiguration the configuration for the step (currently only EmptyStepConfig)
   * @param metadata the metadata passed to the SetupWizard
   * @throws StepExecutionException in case of an exception.
   */
  @Override
  public void execute( EmptyStepConfig stepConfiguration, Map<String, String> metadata ) throws StepExecutionException
  {
    // The cast expects the option to hold an Integer. A null value fails on unboxing with
    // NullPointerException.
    int bit = (Integer)HDConfigKeys.CLIENT_START_OPTION.getCurrent();
    // Only bit 32 is tested. An option value of 33 gives 32 and sets the flag to "1", while a
    // value of 1 gives 0 and writes "0".
    if( ( bit & 32 ) > 0 )
    {
      //Allow Bearbeiten bit was previously active and should be now reflected in the configuration
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED, "1" );
    }
    else
    {
      //The Bit wasn't set, so the flag is set to "0"
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED, "0" );
    }
  }

  /**
   * Get the priority of this migration.
   *
   * @return the priority of this migration.
   */
  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority4920;
  }

  /**
   * Creates the information message shown for the execution of this migration, which is the step's display name.
   *
   * @param stepConfiguration the step configuration, not used
   * @return the getter for the display name
   */
  public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig stepConfiguration )
  {
    return () -> getStepDisplayName();
  }

  /**
   * Generates an information message about this migration step
   *
   * @param stepConfiguration to generate the message
   * @return the message with information about this migration step
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return createExecutionInfoMessage( stepConfiguration );
  }
}
