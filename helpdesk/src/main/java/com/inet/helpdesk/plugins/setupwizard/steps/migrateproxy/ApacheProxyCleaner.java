/*
 * Removes a former Apache proxy setup. clearApacheProxy stores the given context in a field that
 * clearLoginUrl reads later, so clearLoginUrl relies on clearApacheProxy having set it first. On
 * Linux it deletes four PHP scripts from the client scripts folder, resets the server URL to the
 * local host name and listener port, and clears the login URL when that URL points into the Apache
 * context. On every OS it then saves proxy metadata describing a standalone http setup with the
 * current application version.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.lib.core.OS;
import com.inet.lib.util.FileHelper;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.ServerURLConfigValueSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Clears all things needed for the apache proxy setup. On Linux it
 * 1. Removes all proxy files,
 * 2. Sets the default server url,
 * 3. Clears the {@link ConfigKey#PERMISSION_LOGINURL} value.
 * Afterwards the proxy meta data of a standalone setup is stored.
 */
public class ApacheProxyCleaner
{

  public static final String loginUrlKey = ConfigKey.PERMISSION_LOGINURL.getKey();

  /**
   * Set on each clearApacheProxy call and read only by clearLoginUrl.
   */
  private Optional<String> apacheContext;

  /**
   * Will remove all files of the apache proxy setup and clears the ServerURL and LoginURL.
   *
   * @param apacheContext the apache context.
   */
  public void clearApacheProxy( Optional<String> apacheContext )
  {
    this.apacheContext = apacheContext;
    SetupLogger.LOGGER.info( "[Proxy] Clear Apache Proxy" );
    // This notice is added on every call, not only on Linux.
    StepExecutionWarnings.get().info( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "webserver.postMessage.apache.noLongerSupported") );

    if( OS.isLinux() )
    {
      deleteProxyScripts();
      setDefaultServerUrl();
      clearLoginUrl();
    }
    String version = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getVersion().toString();
    // Records a standalone setup with an empty context and the http protocol, tagged with the
    // running application version.
    ProxySetupMetaData proxyMetaData = new ProxySetupMetaData( "standalone", "", "http", version );
    new ProxySetupMetaDataInConfigurationIO().save( proxyMetaData );
  }

  private void clearLoginUrl()
  {
    String currentLoginUrl = ConfigurationManager.getInstance().getCurrent().get(
        ConfigKey.PERMISSION_LOGINURL.getKey() );

    // A null or empty login URL needs no cleanup, so nothing is logged or changed.
    if( currentLoginUrl != null && !currentLoginUrl.isEmpty() )
    {
      if( !apacheContext.isPresent() )
      {
        SetupLogger.LOGGER.warn( "[Proxy] No context was defined for apache proxy." );
        // Without a context the URL cannot be matched, so the login URL is left as it is.
        return;
      }
      // clear loginUrl only if it points to the login script below the apache context
      if( currentLoginUrl.endsWith( apacheContext.get() + "/login.php" ) )
      {
        // Example with context "/helpdesk": a login URL ending in "/helpdesk/login.php" is set to
        // null here, while one ending in "/sso/login.php" goes to the else branch and is kept.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.PERMISSION_LOGINURL.getKey(), null );
        SetupLogger.LOGGER.info( "[Proxy] Cleard the LoginURL config value." );
        StepExecutionWarnings.get().info( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "webserver.postMessage.apache.hintForPam") );
      }
      else
      {
        SetupLogger.LOGGER.info( "[Proxy] Leave custom LoginURL: " + currentLoginUrl );
      }
    }
  }

  private void setDefaultServerUrl()
  {
    ServerURLConfigValueSetter serverURLConfigValueSetter = new ServerURLConfigValueSetter();
    try
    {
      // A missing port value (null) or a non-numeric one makes Integer.valueOf throw
      // NumberFormatException, which is caught below, so the server URL then stays unchanged.
      int port = Integer.valueOf( ConfigurationManager.getInstance().getCurrent()
                                                      .get( ConfigKey.LISTENER_PORT.getKey() ) );
      // Uses the canonical host name of the local machine together with the configured listener
      // port.
      serverURLConfigValueSetter.setServerURLInCurrentConfiguration( false,
                                                                    InetAddress.getLocalHost().getCanonicalHostName(),
                                                                    port, "" );
    }
    catch( UnknownHostException | NumberFormatException e )
    {
      SetupLogger.LOGGER.error( "[Proxy] Cannot set Server URL to default value" );
      SetupLogger.LOGGER.error( e );
    }
  }

  private void deleteProxyScripts()
  {
    // The relative path is resolved against the process working directory, so it points to
    // Client/scripts one level above it.
    Path clientScriptsPath = Paths.get( "../Client/scripts" );
    deleteScript( clientScriptsPath.resolve( "login.php" ) );
    deleteScript( clientScriptsPath.resolve( "client.php" ) );
    deleteScript( clientScriptsPath.resolve( "ClientProxy.php" ) );
    deleteScript( clientScriptsPath.resolve( "proxy.php" ) );
  }

  /**
   * Deletes the script file.
   */
  private void deleteScript( Path filePath )
  {
    // A missing file, or a path that is not a regular file, only logs a warning.
    if( !Files.isRegularFile( filePath ) )
    {
      SetupLogger.LOGGER.warn( String.format( "[Proxy] %s file does not exist", filePath.getFileName() ) );
    }
    else
    {
      try
      {
        // A failed delete is logged, and the remaining scripts are still tried, because the caller
        // calls deleteScript once per file.
        FileHelper.deleteFileIfExists( filePath );
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.warn( String.format( "[Proxy] %s file cannot be removed - may happen if the Apache Webserver used this file.", filePath.getFileName() ) );
        SetupLogger.LOGGER.warn( e );
      }
    }
  }
}
