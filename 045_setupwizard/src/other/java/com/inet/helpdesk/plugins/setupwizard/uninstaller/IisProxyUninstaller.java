/*
 * Uninstalls an IIS web proxy setup: it deletes the proxy files under the Client/scripts folder
 * next to the working directory, then removes two virtual directories from the Default Web Site
 * with appcmd. If appcmd fails for a directory, the shared ProxySettingsAndResourcesRemover
 * removes that directory's proxy settings instead. removeProxySettingsIfNeeded passes the same
 * file cleanup task to that remover, which decides whether to run it.
 */
package com.inet.helpdesk.plugins.setupwizard.uninstaller;

import com.inet.helpdesk.plugins.setupwizard.migrators.reports.FileUtils;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.uninstaller.ProxySettingsAndResourcesRemover;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * It removes the virtual directories and web proxy settings from Microsoft IIS.
 *
 */
public class IisProxyUninstaller
{
  private final CommandExecutor commandExecutor = new CommandExecutor();
  private final ProxySettingsAndResourcesRemover proxySettingsRemover = new ProxySettingsAndResourcesRemover(new ProxySetupMetaDataInConfigurationIO());

  /**
   * Removes the proxy resources and the given virtual directories from Microsoft IIS
   * @param mobileDirectory the name of the mobile virtual directory in IIS
   * @param desktopDirectory the name of the desktop virtual directory in IIS
   */
  public void removeVirtualDirectories(String mobileDirectory, String desktopDirectory) {
    // The file cleanup runs before either virtual directory is deleted.
    createIisResourcesRemovalTask().removeProxyResourcesOfMicrosoftIIS();
    deleteVirtualDirectory(mobileDirectory);
    deleteVirtualDirectory(desktopDirectory);
  }

  private void deleteVirtualDirectory(String directoryName) {
    // appcmd is looked up under the Windows directory given by the WINDIR environment variable.
    Path appCmd = Paths.get(System.getenv("WINDIR"),"system32", "inetsrv", "appcmd.exe");

    if(Files.isExecutable(appCmd)){
      // For the directory "mobile", this builds "<WINDIR>\system32\inetsrv\appcmd.exe" delete vdir
      // "Default Web Site/mobile", with both parts quoted so that spaces survive.
      String command = String.format("\"%s\" delete vdir \"Default Web Site/%s\"", appCmd, directoryName);

      try {
        commandExecutor.executeCommand(command);
      } catch (CommandExecutor.UnsuccessfulExecutionException e) {
        SetupLogger.LOGGER.warn(command);
        SetupLogger.LOGGER.warn(e);

        // If the appcmd deletion fails, the failed command and the error are logged as warnings,
        // and the remover handles this directory's proxy settings.
        proxySettingsRemover.removeProxySettingsOfMicrosoftIIS(directoryName);
      }

    } else {
      SetupLogger.LOGGER.error("Could not remove proxy settings from Microsoft IIS because AppCmd.exe command line could not be found");
    }

  }

  /**
   * Removes Microsoft IIS proxy settings if needed.
   */
  public void removeProxySettingsIfNeeded(){
    proxySettingsRemover.removeProxySettingsAndResourcesIfNeeded(createIisResourcesRemovalTask());
  }

  /**
   * Creates a task that deletes proxy resources related to Microsoft IIS.
   * @return the task.
   */
  private ProxySettingsAndResourcesRemover.MicrosoftIISProxyResourcesRemovalTask createIisResourcesRemovalTask() {
    return () -> {
      // The folder is resolved from the process working directory, so with a working directory of
      // C:\app\bin it becomes C:\app\Client\scripts.
      final Path scriptsDir = Paths.get("").toAbsolutePath().getParent().resolve("Client").resolve("scripts");
      final Path rpcDir = scriptsDir.resolve("rpc");

      List<Path> filesToDelete = new ArrayList<Path>() {
        {
          add(scriptsDir.resolve("default.htm"));
          add(scriptsDir.resolve("index.htm"));
          add(scriptsDir.resolve("global.asa"));
          add(scriptsDir.resolve("web.config"));
          add(scriptsDir.resolve("ClientProxy.vb"));
          add(scriptsDir.resolve("login.aspx"));
          add(scriptsDir.resolve("default.aspx"));
          add(rpcDir.resolve("default.aspx"));
        }
      };

      List<Path> dirsToDelete = new ArrayList<Path>() {
        {
          add(rpcDir);
          add(scriptsDir);
        }
      };

      // A file that fails to delete is only logged, and the loop goes on to the next file.
      for (Path path : filesToDelete) {
        try {
          FileHelper.deleteFileIfExists(path);
        } catch (IOException e) {
          SetupLogger.LOGGER.warn(e);
        }
      }

      // rpc comes before scripts because it lies inside scripts, and a directory is deleted only
      // when it is empty, so any other files are kept.
      for (Path path : dirsToDelete) {
        try {
          if (Files.exists(path) && FileUtils.isEmptyDirectory(path))
          {
            FileHelper.deleteFileIfExists(path);
          }
        } catch (IOException e) {
          SetupLogger.LOGGER.warn(e);
        }
      }
    };
  }

}
