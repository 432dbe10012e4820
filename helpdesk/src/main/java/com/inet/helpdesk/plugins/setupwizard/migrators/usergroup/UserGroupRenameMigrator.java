package com.inet.helpdesk.plugins.setupwizard.migrators.usergroup;

import com.inet.classloader.translations.BundleKey;
import com.inet.classloader.translations.ResourceManager;
import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Removes the custom translation "Benutzer-Gruppe" of the field groupid so the default translation is used
 */
public class UserGroupRenameMigrator extends AutoSetupStep {

  public static final StepKey userGroupRenameKey = new StepKey( "UserGroupRename" );

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return userGroupRenameKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "userGroupRename.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Version getMigrationVersion() {
    return new Version( "24.4.109" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig config, Map<String, String> map ) throws StepExecutionException {
    ResourceManager resourceManager = ResourceManager.getInstance();
    Properties labelsDE = resourceManager.getUserLabels( new BundleKey( "helpdesk",
                                                                        "com.inet.helpdesk.usersandgroups.i18n.LanguageResources",
                                                                        "de" ) );
    final String KEY = "field.groupid";
    if (labelsDE.containsKey( KEY ) && "Benutzer-Gruppe".equals( labelsDE.getProperty( "field.groupid" ) )) {
      Map<TranslationKey, String> de = new HashMap<>();
      de.put( new TranslationKey( "helpdesk", "com.inet.helpdesk.usersandgroups.i18n.LanguageResources", "de", KEY ),
              null );
      de.put( new TranslationKey( "helpdesk", "com.inet.helpdesk.usersandgroups.i18n.LanguageResources", "en", KEY ),
              null );
      // remove custom translations so the default translation is used for field.groupid
      resourceManager.writeLabels( de );

      SetupLogger.LOGGER.info( "Keep default translation for old Benutzer-Gruppe" );

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority4491;
  }

  /**
   * Creates the execution info message of this step
   *
   * @param emptyStepConfig the step configuration
   * @return the message getter
   */
  public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig emptyStepConfig ) {
    return () -> getStepDisplayName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
    return createExecutionInfoMessage( stepConfig );
  }
}
