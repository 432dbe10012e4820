package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Helper class for checking if an archive contains the marker entry.
 */
public class ZipMarker {

  private static final String MARK_ENTRY_NAME = "i-net mark";
  
  /**
   * Checks if the zip file contains the marker entry.
   * @param zipFile path to zip file.
   * @return true if marked, otherwise false.
   */
  public static boolean hasInetMark(File zipFile) {
    try (ZipFile zipReader = new ZipFile(zipFile)) {
      // The lookup is by exact entry name. Any failure to open the file, such as a missing or
      // non-zip file, counts as unmarked.
      return zipReader.getEntry(MARK_ENTRY_NAME) != null; 
    } catch (IOException e) {
      return false;
    }
  }
}
