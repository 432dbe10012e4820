package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a directory tree to another directory. The source directory tree is deleted afterwards.
 * The main use case for this class is to move custom libs, located in 'lib/custom' of the old working directory,
 * to 'lib/custom' of the new installation directory.
 *
 */
public class CustomLibRelocator {

  /**
   * Moves directory tree, given as source directory (usually '&lt;old working dir&gt;/lib/custom'), to a target
   * location (usually '&lt;new installation dir&gt;/lib/custom').
   *
   * @param srcDir source directory, usually '&lt;old working dir&gt;/lib/custom', can be absolute or relative
   * @param targetDir target directory to copy regular files and sub-directories of the source directory to, usually
   *          '&lt;new installation dir&gt;/lib/custom', can be absolute or relative
   * @throws StepExecutionException on I/O errors
   */
  public void relocateCustomLibs(Path srcDir, Path targetDir) throws StepExecutionException {
    if(srcDir == null){
      throw new IllegalArgumentException("source dir path must not be null");
    }
    // A missing source is allowed, since there is simply nothing to move, but an existing regular
    // file is rejected.
    if(Files.exists(srcDir) && !Files.isDirectory(srcDir)){
      throw new IllegalArgumentException("source dir path must not denote existing file");
    }
    if(targetDir == null){
      throw new IllegalArgumentException("target dir path must not be null");
    }
    // The target may not exist yet; copyTree creates it.
    if(Files.exists(targetDir) && !Files.isDirectory(targetDir)){
      throw new IllegalArgumentException("target dir path must denote directory");
    }
    // Made absolute so the equality check below compares locations rather than spellings. Since
    // ".." is not normalized, two spellings of one directory can still differ.
    srcDir = srcDir.toAbsolutePath();
    targetDir = targetDir.toAbsolutePath();
    // An empty source returns early and is not deleted.
    if(!Files.exists(srcDir) || srcDir.toFile().list().length == 0){
      SetupLogger.LOGGER.info("[CustomLibRelocator] There are no custom libs to migrate.");
      return;
    }
    // Copying and then deleting the source would wipe the libs if source and target were the same
    // directory.
    if(srcDir.equals(targetDir)){
      SetupLogger.LOGGER.info("[CustomLibRelocator] Nothing to do because source and target paths are the same: " + srcDir);
      return;
    }
    try {
      String msg = String.format("[CustomLibRelocator] Content of %s will be moved to %s", srcDir, targetDir);
      // The order matters: the source tree is deleted only after the full copy succeeded.
      SetupLogger.LOGGER.info(msg);

      // first: create same dir structure and copy files
      copyTree(srcDir, targetDir);

      // then: delete old custom lib folder
      IOFunctions.deleteDir(srcDir);
    } catch (IOException e) {
      // Any I/O error aborts the step. Files already copied stay in the target; the source is
      // deleted only if the copy completed.
      throw new StepExecutionException(e);
    }
  }

  /**
   * Copies all regular files and sub-order entries of a source directory to a target dir.
   * @param srcDir base source dir to copy from
   * @param targetDir base dir to copy to
   * @throws IOException if an I/O errors occurred
   */
  private void copyTree(final Path srcDir, final Path targetDir) throws IOException {
    Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
      /**
       * {@inheritDoc}
       */
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Also creates the target root on the first call, when dir is srcDir.
        Files.createDirectories(targetDir.resolve(srcDir.relativize(dir)));
        return FileVisitResult.CONTINUE;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Path dest = targetDir.resolve(srcDir.relativize(file));
        // Existing target files are kept. The source version of such a file is discarded when the
        // source tree is deleted.
        if (!Files.exists(dest)) {
          FileHelper.copyFile(file, dest);
        }
        return FileVisitResult.CONTINUE;
      }

    });
  }
}
