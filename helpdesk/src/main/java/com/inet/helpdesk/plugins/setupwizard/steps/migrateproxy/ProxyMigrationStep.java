/*
 * Migrates an existing proxy installation according to the type resolved from the setup
 * preferences. execute passes an Apache setup to ApacheProxyCleaner with the preferences' virtual
 * directory as context. For IIS it reads context, HTML context and protocol, has the uninstaller
 * remove the virtual directories, lets the IIS configurator repeat its update and then saves iis
 * proxy metadata. I/O and preference-store failures become a step error warning instead of an
 * exception. An AdditionalActionRequiredException removes the stored proxy metadata before a
 * warning is added.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.IisAppConfigurator;
import com.inet.helpdesk.plugins.setupwizard.uninstaller.IisProxyUninstaller;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.updatewebserver.AdditionalActionRequiredException;
import com.inet.setupwizard.basicsteps.updatewebserver.UpdateWebServerStep;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

/**
 * Migrates proxy installation. An Apache proxy setup is cleared. For an IIS proxy the outdated virtual
 * directories are removed and the web server configuration is updated.
 *
 */
public class ProxyMigrationStep
{
  private final IisProxyUninstaller                uninstaller;
  private final SetupPreferencesReader             preferencesReader;
  private final InstallationTypeResolver           installationTypeResolver;
  private       IisAppConfigurator                 webServerStep;

  /**
   * The resolver is built from the same reader, so the installation type and the context values
   * come from one properties source.
   */
  public ProxyMigrationStep( SetupPreferencesReader preferencesReader, IisAppConfigurator webServerStep, IisProxyUninstaller uninstaller )
  {
    if(preferencesReader == null)
    {
      throw new IllegalArgumentException( "preferencesReader must not be null" );
    }
    this.webServerStep = webServerStep;
    this.uninstaller = uninstaller;
    this.preferencesReader = preferencesReader;
    this.installationTypeResolver = new InstallationTypeResolver(preferencesReader);
  }

  public void execute() throws StepExecutionException
  {
    try
    {
      // An IllegalStateException from the resolver, for ambiguous or missing flags, is not caught
      // here and reaches the caller.
      switch( installationTypeResolver.resolveInstallationType() )
      {
      case APACHE:
        migrateApacheProxy();
        break;
      case MICROSOFT_IIS:
        migrateIisProxy();
        break;
      default:
        // A STANDALONE result lands here and also propagates as IllegalStateException.
        throw new IllegalStateException( "At this point installation type should never be STANDALONE." );
      }
    }
    catch( IOException | BackingStoreException e )
    {
      SetupLogger.LOGGER.error( e );
      StepExecutionWarnings.get().error(
          () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "webserver.updateProxyError", e.getMessage() ) );
    }
    catch( AdditionalActionRequiredException e )
    {
      // The stored proxy metadata is deleted first, then the warning for the failed proxy update
      // is added.
      new ProxySetupMetaDataInConfigurationIO().delete();
      UpdateWebServerStep.addStepExecutionWarningForProxyUpdateError( e );
    }
  }

  private void migrateApacheProxy() throws IOException
  {
    ApacheProxyCleaner apacheProxyCleaner = new ApacheProxyCleaner();
    // The Optional is passed on as is; if it is empty, the cleaner leaves the login URL untouched.
    apacheProxyCleaner.clearApacheProxy( preferencesReader.getVirtualDirectory() );
  }

  private void migrateIisProxy() throws BackingStoreException, StepExecutionException
  {
    // All three values are read before anything is removed, so a missing value throws
    // IllegalStateException before the uninstaller touches any virtual directory.
    String context = getContext();
    String htmlContext = getHtmlContext();
    String protocol = getProtocol();

    uninstaller.removeVirtualDirectories( context, htmlContext );

    // Runs with the same context and protocol whose old directories were just removed; the
    // metadata below is saved only when both calls return normally.
    webServerStep.executeRepeatUpdate( context, protocol );

    String version = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getVersion().toString();
    ProxySetupMetaData proxyMetaData = new ProxySetupMetaData( "iis", context, protocol, version );
    new ProxySetupMetaDataInConfigurationIO().save( proxyMetaData );
  }

  /**
   * A missing value throws IllegalStateException, not BackingStoreException, so execute does not
   * turn it into a warning.
   */
  private String getContext() throws BackingStoreException
  {
    return preferencesReader.getVirtualDirectory().orElseThrow(
        () -> new IllegalStateException( "Context is not specified in helpdesk preferences." ) );
  }

  private String getHtmlContext() throws BackingStoreException
  {
    return preferencesReader.getVirtualDirectoryHtml().orElseThrow(
        () -> new IllegalStateException( "Html context is not specified in helpdesk preferences." ) );
  }

  private String getProtocol() throws BackingStoreException
  {
    return preferencesReader.getHttpProtocol().orElseThrow(
        () -> new IllegalStateException( "Protocol is not specified in helpdesk preferences." ) );
  }
}
