package com.inet.helpdesk.plugins.setupwizard.steps.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility for unzipping zip-archives. The structure will not be validated (for example,
 * ["/tmp/example.txt", "/tmp/example.txt/"] would fail after extracting "/tmp/example.txt").
 */
public class Unzipper {

  /**
   * Extract the given zip-file to the given directory.
   *
   * @param zipFile zip file to unzip
   * @param destination extraction destination
   * @throws IOException if creating a file or a directory fails or reading the file failed.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "This is internal API, layer above makes decision")
  public void unzip(Path zipFile, Path destination) throws IOException {
    if (zipFile == null) {
      throw new IllegalArgumentException("zip file path must not be null");
    } else if (destination == null) {
      throw new IllegalArgumentException("target directory path must not be null");
    }

    try (ZipFile zf = new ZipFile(zipFile.toFile())) {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        Path fileToExtract = Paths.get(destination.toString(), entry.getName());
        if (entry.isDirectory()) {
          Files.createDirectories(fileToExtract);
        } else {
          Files.createDirectories(fileToExtract.getParent());
          try (InputStream inputStream = zf.getInputStream(entry)) {
            Files.copy(inputStream, fileToExtract);
          }
        }
      }
    }
  }
}
