/*
 * Runs once while the mail header key has no value. execute reads the two older auto-reply
 * suppression flags, forces the first one to false and reports an info warning when they disagree,
 * and then writes the header key's default so the key is no longer unset.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.mail;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Sets the config key {@link HDConfigKeys#MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES} to "false" when it and the
 * config key {@code mail.suppressAutoMailOfJunk} are not uniform. Pending as long as
 * {@link HDConfigKeys#MAIL_SUPPRESS_AUTO_MAIL_HEADERS} is not set; its run sets that key to its default.
 */
public class AutoMailSuppressHeaderMigrationStep extends AutoSetupStep
{
  /**
   * The StepKey for this step.
   */
  public static final StepKey STEP_KEY = new StepKey( "AutoMailSuppressHeaderMigrationStep" );

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.automailheader.displayname" );
  }

  public InfoMessageGetter getExecutionMessage(  EmptyStepConfig config )
  {
    return () -> getStepDisplayName();
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Whether the step is pending depends only on whether the header key has any stored value; its
    // content is not checked.
    return ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS.getKey() ) == null;
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "25.10" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Both flags default to "true" when absent and are compared case-insensitively, so any other
    // value, such as "yes", counts as false.
    boolean noJunk = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES.getKey(), "true" ).equalsIgnoreCase( "true" );
    boolean junk = ConfigurationManager.getInstance().getCurrent().get( "mail.suppressAutoMailOfJunk", "true" ).equalsIgnoreCase( "true" );
    // True exactly when one flag is true and the other is false; for example, noJunk true with
    // junk false passes, while both true or both false skip the change.
    if( (!noJunk || !junk) && (noJunk || junk) )
    {
      // old config settings are not uniform
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES, "false" );
      StepExecutionWarnings.get().info( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.automailheader.infomessage" ) );
    }
    // Written on every run, whatever the comparison gave, which ends the pending state that
    // hasPendingTasks checks.
    ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS, HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS.getDefault() );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority4902;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return getExecutionMessage( configuration );
  }
}
