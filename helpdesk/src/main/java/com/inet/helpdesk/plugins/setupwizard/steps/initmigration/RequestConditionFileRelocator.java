package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Moves the request condition file referenced in the current configuration from the old working directory to the
 * AppData folder. If the file does not exist, the reference will be removed.
 */
public class RequestConditionFileRelocator {

  /** Key for request condition file, value: file name. */
  public static final String requestConditionFileKey = HDConfigKeys.REQUEST_CONDITION_FILE.getKey();

  /** Constructor */
  public RequestConditionFileRelocator() {
    // nothing to do
  }

  /**
   * Checks if the request condition file referenced in the current configuration exists in the old working
   * directory. If it exists, it is copied to the AppData location and deleted from the old working directory.
   * Otherwise the reference to the non-existent file gets removed from the configuration.
   * @param hd76workingDir working directory of the old installation
   * @param appDataDir AppData directory to move the file to
   * @throws StepExecutionException on I/O error
   */
  public void relocateRequestConditionFile(Path hd76workingDir, Path appDataDir) throws StepExecutionException {
    if(hd76workingDir == null){
      throw new IllegalArgumentException("hd76workingDir must not be null");
    }
    if(!Files.isDirectory(hd76workingDir)){
      throw new IllegalArgumentException("hd76workingDir must denote directory");
    }
    if(appDataDir == null){
      throw new IllegalArgumentException("appDataDir must not be null");
    }
    if(!Files.isDirectory(appDataDir)){
      throw new IllegalArgumentException("appDataDir must denote directory");
    }
    // Compared as absolute paths. If both denoted the same directory, the file would be copied
    // onto itself and then deleted.
    if(hd76workingDir.toAbsolutePath().equals(appDataDir.toAbsolutePath())){
      throw new IllegalArgumentException("given paths must not denote the same directory");
    }
    // 1. check if key exists in current configuration and get value
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    // The value is a name relative to the working directory; it is resolved against both
    // directories below.
    String crFileName = configuration.get(requestConditionFileKey);
    if(crFileName == null){
      SetupLogger.LOGGER.info("[RequestConditionFileRelocator] Nothing to do because file is not specified in current "
                              + "configuration.");
      return;
    }
    Path currentCrFilePath = hd76workingDir.resolve(crFileName).toAbsolutePath();
    // A reference to a missing file is removed from the configuration, and nothing is copied.
    if(!Files.exists(currentCrFilePath)){
      SetupLogger.LOGGER.info("[RequestConditionFileRelocator] Remove file name specified in current configuration"
                              + " because denoted file does not exist.");
      configuration.put(requestConditionFileKey, null);
      return;
    }
    // The same relative name is used under AppData, so the configured value stays valid unchanged.
    Path targetCrFilePath = appDataDir.resolve(crFileName).toAbsolutePath();
    try {
      SetupLogger.LOGGER.info(String.format("[RequestConditionFileRelocator] Move %s to %s", currentCrFilePath, targetCrFilePath));
      // Any file already at the target is overwritten. The source is deleted only after a
      // successful copy, and an IOException aborts the step.
      FileHelper.copyFile(currentCrFilePath, targetCrFilePath, StandardCopyOption.REPLACE_EXISTING);
      FileHelper.deleteFileIfExists(currentCrFilePath);
    } catch (IOException e) {
      throw new StepExecutionException(e);
    }
  }
}
