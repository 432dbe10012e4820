/*
 * Detects a local SQL Server instance named HELPDESK by running Windows "reg query" commands
 * through CommandExecutor and scanning their text output. isInstalled looks for the name in
 * InstalledInstances under both the plain and the Wow6432Node key. isVersionOutdated reads the
 * instance's CurrentVersion, tries the Wow6432Node key when the first read yields nothing usable,
 * and compares the result with 12.0.4439. A command that fails counts as nothing found.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.shared.utils.Version;

/**
 * Detects existing SQL Server installations.
 */
public class SqlServerInstallDetector {

  private CommandExecutor commandExecutor;

  public SqlServerInstallDetector() {
    this.commandExecutor = new CommandExecutor();
  }

  /**
   * Checks if the SQL server instance HELPDESK is installed.
   * 
   * @return true, if the instance can be detected
   */
  public boolean isInstalled() {
    return hasInstance("HELPDESK");
  }

  private boolean hasInstance(String instance) {
    String queryCommand32Bit = "reg query \"HKLM\\SOFTWARE\\Microsoft\\Microsoft SQL Server\" /f InstalledInstances /e";
    String queryCommand64Bit = "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\" /f InstalledInstances /e";

    // Both keys are always queried; a hit in either one is enough.
    boolean found32Bit = containsInstance(instance, queryCommand32Bit);
    boolean found64Bit = containsInstance(instance, queryCommand64Bit);
    return found32Bit || found64Bit;
  }

  private boolean containsInstance(String instance, String queryCommand32Bit) {
    try {
      String out32BitCall = commandExecutor.executeCommand(queryCommand32Bit);

      // reg query prints multi-string values with literal "\0" separators. The name must therefore
      // be preceded by a space or "\0" and followed by a newline or "\0", so an instance such as
      // HELPDESK2 does not count as HELPDESK.
      return out32BitCall.contains(" " + instance + "\n")
          || out32BitCall.contains(" " + instance + "\\0")
          || out32BitCall.contains("\\0" + instance + "\n")
          || out32BitCall.contains("\\0" + instance + "\\0");
    } catch (CommandExecutor.UnsuccessfulExecutionException e) {
      // A failed query is treated as the instance being absent under that key.
      return false;
    }
  }

  /**
   * Check if the installed version of the HELPDESK instance is outdated, that is lower than 12.0.4439.
   * 
   * @return true, if a version was detected and it is lower than 12.0.4439
   */
  public boolean isVersionOutdated() {
    final String instance = "HELPDESK";
    String readCurrentVersion32BitCommand =
                                          "reg query \"HKLM\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance
                                                       + "\\MSSQLServer\\CurrentVersion\" /f CurrentVersion /e";
    String readCurrentVersion64BitCommand =
                                          "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\"
                                                       + instance
                                                       + "\\MSSQLServer\\CurrentVersion\" /f CurrentVersion /e";

    Version version = readVersion(readCurrentVersion32BitCommand);
    // A missing line or a major version of 0 counts as unread and triggers the second key.
    if ((version == null) || (version.getMajor() == 0)) {
      version = readVersion(readCurrentVersion64BitCommand);
    }
    if ((version == null) || (version.getMajor() == 0)) {
      // No readable version is reported as not outdated.
      return false;
    }

    // Per the method's contract, a read version of 11.0.2100 is below 12.0.4439 and yields true.
    if (new Version("12.0.4439").isHigherThan(version)) {
      return true;
    }

    return false;
  }

  private Version readVersion(String queryCommand32Bit) {
    try {
      String outVersion32BitCall = commandExecutor.executeCommand(queryCommand32Bit);
      // Splitting on an optional CR before LF handles both Windows and plain line endings.
      String[] split = outVersion32BitCall.split("\\r?\\n");
      for (String line : split) {
        if (line.trim().startsWith("CurrentVersion")) {
          // A line such as "CurrentVersion    REG_SZ    12.0.2000.8" is reduced to "12.0.2000.8";
          // only the first matching line is used.
          String version = line.trim().replace("CurrentVersion", "").replace("REG_SZ", "").trim();
          return new Version(version);
        }
      }
      return null;
    } catch (CommandExecutor.UnsuccessfulExecutionException e) {
      return null;
    }
  }

}
