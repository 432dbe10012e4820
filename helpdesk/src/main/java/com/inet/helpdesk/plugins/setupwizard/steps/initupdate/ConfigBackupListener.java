/*
 * Writes the current configuration's properties to configbackup.properties in the working
 * directory when setup wizard steps start executing. The file's header comment holds a command
 * line that re-imports it into the same scope and configuration name. A write failure is logged
 * and does not stop the steps.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Creates a backup of the current configuration before setup wizard steps are executed.
 */
public class ConfigBackupListener implements SetupStepsExecutionListener
{
  @Override
  public void executionStarted( List<StepKey> stepsToExecute )
  {
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    // Scope name and configuration name are joined by a slash, the form the restore command in the
    // header takes.
    String scope = ConfigurationManager.getScopeName( current.getScope() ) + "/" + current.getName();
    Properties props = current.getProperties();
    try( FileOutputStream out = new FileOutputStream( "configbackup.properties" ) )
    {
      props.store( out,
          "Restore: java -jar core/inetcore.jar -forceImportConfig " + scope + " configbackup.properties" );
    }
    catch( IOException ex )
    {
      SetupWizardPlugin.LOGGER.error( ex );
    }
  }
}
