package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides static convenience methods for file manipulations such as deleting, copying, creating directories and
 * writing lines.
 */
public class FileUtils {

  /**
   * Delete a given file.
   *
   * @param filePath path to the file
   * @throws IOException in case of I/O error
   */
  public static void delete(String filePath) throws IOException {
    // Files.delete fails with NoSuchFileException if the path is missing, and with
    // DirectoryNotEmptyException for a non-empty directory.
    Path file = Paths.get(filePath);
    Files.delete(file);
  }

  /**
   * Create a directory.
   *
   * @param directory path to the directory to create.
   * @throws IOException in case of I/O error
   */
  public static void createDirectory(String directory) throws IOException {
    // Only the last path element is created. This fails if the parent is missing or the target
    // already exists.
    Files.createDirectory(Paths.get(directory));
  }

  /**
   * Write a list of lines to file using default ISO-8859-1 encoding.
   *
   * @param filePath path to the destination file
   * @param lines    lines to write
   * @throws IOException in case of any write operation error.
   */
  public static void writeLines(String filePath, List<String> lines) throws IOException {
    String defaultEncoding = "ISO-8859-1";
    writeLinesEncoded(filePath, lines, defaultEncoding);
  }

  private static void writeLinesEncoded(String filePath, List<String> lines, String encoding) throws IOException
  {
    BufferedWriter writer = null;
    try {
      // FileOutputStream truncates an existing file. An unknown encoding name throws
      // UnsupportedEncodingException, which is an IOException. Characters that ISO-8859-1 cannot
      // represent are written as the charset's replacement byte.
      OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(filePath), encoding);
      writer = new BufferedWriter((fileWriter));

      for (String line : lines) {
        // Every line ends with a single "\n", including the last one, whatever the platform. An
        // empty list gives an empty file.
        writer.write(line + "\n");
      }
    } finally {
      // Closing the BufferedWriter flushes the buffer and closes the underlying stream. Without
      // this the tail of the output can be lost.
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * Checks if file or folder exists.
   *
   * @param filePath path to the file or folder.
   * @return true if exists, otherwise false.
   */
  public static boolean exists(String filePath) {
    File file = new File(filePath);
    return file.exists();
  }

  /**
   * Checks if the path points to a folder.
   *
   * @param filePath path to the folder.
   * @return true if the path is a directory, otherwise false.
   */
  public static boolean isDirectory2(String filePath)
  {
    File file = new File(filePath);
    return file.isDirectory();
  }

  /**
   * Recursively deletes a root folder and all its children. If the root is a file, only the file will be deleted.
   *
   * @param rootDir root folder to delete.
   * @throws IOException in case of any issues during deletion of a file or folder.
   */
  public static void deleteRecursively(String rootDir) throws IOException {
    // walkFileTree visits a directory's entries before postVisitDirectory, so each directory is
    // already empty when it is deleted. Symbolic links are not followed, so a link is removed
    // without touching its target. If the root is a file, only visitFile runs.
    Files.walkFileTree(Paths.get(rootDir), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // Failures reading an entry reach SimpleFileVisitor.visitFileFailed, which rethrows them.
        // The walk then stops and leaves a partial deletion.
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // A non-null exc means listing this directory failed. Rethrowing aborts the walk instead
        // of deleting a directory that may still hold entries.
        if (exc == null) {
          Files.delete(dir);
          return FileVisitResult.CONTINUE;
        } else {
          throw exc;
        }
      }
    });
  }

  /**
   * Copies a file to destination.
   *
   * @param sourceFullPath      full source file path.
   * @param destinationFullPath full destination file path.
   * @throws IOException in case of any issues during copying a file.
   */
  public static void copyFile(String sourceFullPath, String destinationFullPath) throws IOException {
    // REPLACE_EXISTING overwrites the destination. Without it, an existing target throws
    // FileAlreadyExistsException.
    Files.copy(Paths.get(sourceFullPath), Paths.get(destinationFullPath), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Check if a folder is empty.
   *
   * @param folder Nio path to folder.
   * @return true if the folder is empty, otherwise false.
   * @throws IOException in case of any issues during openning the folder, e.g. if it is a file or does not exist.
   */
  public static boolean isEmptyDirectory(Path folder) throws IOException {
    try (DirectoryStream<Path> directory = Files.newDirectoryStream(folder)) {
      // Only the first entry matters, so a large directory is not read in full.
      return !directory.iterator().hasNext();
    }
  }

  /**
   * Checks whether the given directory contains only 1 entry which is a file or folder with the given name.
   * If it contains more files or folders false is returned.
   * @param folder directory to check
   * @param entryName expected name of the only entry, compared case-insensitively
   * @return true if only one entry is present and its name is the given entryName, otherwise false.
   * @throws IOException in case of any issues while processing files
   */
  public static boolean isOnlyEntryNamed(Path folder, String entryName) throws IOException {
    try (DirectoryStream<Path> directory = Files.newDirectoryStream(folder)) {
      String only = null;
      for (Path path : directory) {
        if (only == null) {
          only = path.getFileName().toString();
        } else {
          // A second entry ends the scan right away.
          return false;
        }
      }
      // An empty directory gives false. The comparison uses the default locale, so "Reports.rpt"
      // matches "reports.RPT".
      return only != null ? only.toLowerCase().equals(entryName.toLowerCase()) : false;
    }
  }

  /**
   * Finds all files ending with the given suffix in the directory and its subdirectories.
   * @param directory folder path to search files in
   * @param suffix search for files ending with this suffix
   * @return list of paths to all file matches
   * @throws IOException in case of any issues while processing files
   */
  public static List<Path> findFilesWithSuffix(Path directory, final String suffix) throws IOException {
    final List<Path> reportFiles = new ArrayList<>();
    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // The whole path string is tested, and the test is case-sensitive: ".rpt" does not match
        // "a.RPT". Directories never reach visitFile, so they are never added.
        String name = file.toString();
        if (name.endsWith(suffix)) {
          // If the search root is relative, the result is resolved against the current working
          // directory.
          reportFiles.add(file.toAbsolutePath());
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc == null) {
          return FileVisitResult.CONTINUE;
        } else {
          throw exc;
        }
      }
    });
    return reportFiles;
  }

  /**
   * Finds all files ending with the given suffix in the directory and its subdirectories.
   *  @param directory root folder path to search files in
   * @param suffix    search for files ending with this suffix
   * @return list of relative paths to all file matches
   * @throws IOException in case of any issues while processing files
   */
  public static List<Path> findRelativeFilesWithSuffix(final Path directory, final String suffix) throws IOException {
    final List<Path> reportFiles = new ArrayList<>();
    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        String name = file.toString();
        if (name.endsWith(suffix)) {
          // For example, root /data/reports and file /data/reports/sub/a.rpt give sub/a.rpt.
          reportFiles.add(directory.relativize(file));
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc == null) {
          return FileVisitResult.CONTINUE;
        } else {
          throw exc;
        }
      }
    });
    return reportFiles;
  }

  /**
   * Relativizes paths specified in the list against the passed root path
   * @param rootPath root to relativize all paths against
   * @param paths list of paths to relativize against root
   * @return list of relative path objects
   */
  public static List<Path> relativizePaths(Path rootPath, List<Path> paths) {
    List<Path> relativePaths = new ArrayList<>();
    for (Path path : paths) {
      // relativize needs both paths to be absolute or both relative, otherwise it throws
      // IllegalArgumentException. For example, /r and /r/x/a.rpt give x/a.rpt.
      relativePaths.add(rootPath.relativize(path));
    }
    return relativePaths;
  }
}
