/*
 * Removes what an IIS proxy setup left behind: a fixed set of files under a Client/scripts folder
 * beside the working directory, then the IIS virtual directories themselves. uninstall hands the
 * file-removal task to the shared ProxySettingsAndResourcesRemover through
 * removeProxySettingsAndResourcesIfNeeded, while removeVirtualDirectories runs the same task
 * directly and then deletes each virtual directory with appcmd.exe. When appcmd reports failure,
 * the remover's removeProxySettingsOfMicrosoftIIS is called for that directory instead.
 */
package com.inet.helpdesk.plugins.setupwizard.uninstaller;

import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.uninstaller.ProxySettingsAndResourcesRemover;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An uninstaller that removes the IIS proxy if it was previously installed.
 */
public class IisProxyUninstaller {

  private final CommandExecutor commandExecutor = new CommandExecutor();
  private final ProxySettingsAndResourcesRemover proxyRemover = new ProxySettingsAndResourcesRemover(new ProxySetupMetaDataInConfigurationIO());

  public void uninstall() {
    proxyRemover.removeProxySettingsAndResourcesIfNeeded(createIisProxyResourcesRemovalTask());
  }

  private ProxySettingsAndResourcesRemover.MicrosoftIISProxyResourcesRemovalTask createIisProxyResourcesRemovalTask() {
    return () -> {
      // Resolved from the parent of the working directory, so a working directory of C:\app\bin
      // gives C:\app\Client\scripts.
      Path scriptsDir = Paths.get("").toAbsolutePath().getParent().resolve("Client").resolve("scripts");
      Path rpcDir = scriptsDir.resolve("rpc");

      List<Path> filesToDelete = new ArrayList<>() {{
        add(scriptsDir.resolve("default.htm"));
        add(scriptsDir.resolve("index.htm"));
        add(scriptsDir.resolve("global.asa"));
        add(scriptsDir.resolve("web.config"));
        add(scriptsDir.resolve("ClientProxy.vb"));
        add(scriptsDir.resolve("login.aspx"));
        add(scriptsDir.resolve("default.aspx"));
        add(rpcDir.resolve("default.aspx"));
      }};

      // rpcDir comes before scriptsDir because rpc sits inside scripts, so scripts can only test
      // as empty once rpc is gone.
      List<Path> dirsToDeleteIfEmpty = new ArrayList<>() {{
        add(rpcDir);
        add(scriptsDir);
      }};

      // Each failure is only logged, so one locked file does not stop the rest from being deleted.
      for (Path file : filesToDelete) {
        try {
          FileHelper.deleteFileIfExists(file);
        } catch (IOException e) {
          SetupLogger.LOGGER.warn(e);
        }
      }

      for (Path file : dirsToDeleteIfEmpty) {
        try {
          // Directories that still hold other files are left in place.
          if (Files.exists(file) && isDirectoryEmpty(file)) {
            FileHelper.deleteFileIfExists(file);
          }
        } catch (IOException e) {
          SetupLogger.LOGGER.warn(e);
        }
      }

    };
  }

  public static boolean isDirectoryEmpty(Path path) throws IOException {
    // Reads at most one entry, and try-with-resources closes the stream even when the check
    // throws.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
      return !stream.iterator().hasNext();
    }
  }

  /**
   * Removes the proxy resources and the given virtual directories from Microsoft IIS
   * @param mobileDirectory the name of the mobile virtual directory in IIS
   * @param desktopDirectory the name of the desktop virtual directory in IIS
   */
  public void removeVirtualDirectories(String mobileDirectory, String desktopDirectory) {
    // Runs the file removal directly, without going through
    // removeProxySettingsAndResourcesIfNeeded as uninstall does.
    createIisProxyResourcesRemovalTask().removeProxyResourcesOfMicrosoftIIS();
    deleteVirtualDirectory(mobileDirectory);
    deleteVirtualDirectory(desktopDirectory);
  }

  private void deleteVirtualDirectory(String directoryName) {
    Path appCmd = Paths.get(System.getenv("WINDIR"),"system32", "inetsrv", "appcmd.exe");

    if(Files.isExecutable(appCmd)){
      // For directoryName "helpdesk" this runs "…\appcmd.exe" delete vdir "Default Web
      // Site/helpdesk".
      String command = String.format("\"%s\" delete vdir \"Default Web Site/%s\"", appCmd, directoryName);

      try {
        commandExecutor.executeCommand(command);
      } catch (CommandExecutor.UnsuccessfulExecutionException e) {
        SetupLogger.LOGGER.warn(command);
        SetupLogger.LOGGER.warn(e);

        // Runs only after appcmd was found but its command failed.
        proxyRemover.removeProxySettingsOfMicrosoftIIS(directoryName);
      }

    } else {
      // No removal is attempted here when appcmd.exe is missing or not executable.
      SetupLogger.LOGGER.error("Could not remove proxy settings from Microsoft IIS because AppCmd.exe command line could not be found");
    }

  }
}
