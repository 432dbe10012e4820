package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Relocates addon files from application directory to app data directory.
 *
 */
public class AddonFilesRelocator {
    private final Path sourceDir;
    private final Path targetDir;

    /**
     * Constructor.
     *
     * @param sourceDirPath absolute or relative path of directory from which files shall be moved.
     *                      Must not be {@code null}.
     * @param targetDirPath absolute or relative path of directory to which files will be moved.
     *                      Must not be {@code null}.
     */
    public AddonFilesRelocator(Path sourceDirPath, Path targetDirPath) {
        if (sourceDirPath == null) {
            throw new IllegalArgumentException("source directory path must not be null");
        }
        if (targetDirPath == null) {
            throw new IllegalArgumentException("target directory path must not be null");
        }
        // Relative paths are made absolute here, against the working directory at construction
        // time, not at move time.
        sourceDir = sourceDirPath.toAbsolutePath();
        targetDir = targetDirPath.toAbsolutePath();
    }

    /**
     * Moves the files named by the execution parameters of the addons listed in addonClassNames
     * from the source directory to the same relative path in the target directory.
     * A file is only moved if it exists and the target file does not exist yet.
     *
     * @throws IllegalArgumentException when addonConfigList or addonClassNames are {@code null}.
     */
    public void relocateFiles(AddonConfigList addonConfigList, List<String> addonClassNames) {
        if (addonConfigList == null) {
            throw new IllegalArgumentException("addon config list must not be null");
        }
        if (addonClassNames == null) {
            throw new IllegalArgumentException("list with class names of addons with files "
                    + "to relocate must not be null");
        }

        for (AddonConfig addonToCheck : addonConfigList) {
            // List.contains uses equals, so class names must match exactly, including case.
            if (addonClassNames.contains(addonToCheck.getClassName())) {
                String sourcePatternRaw = addonToCheck.getExecutionParameter();
                // Path.resolve returns an absolute parameter unchanged. Source and target are then
                // the same path, and the target-exists check skips the file.
                Path sourceFilePath = sourceDir.resolve(sourcePatternRaw).toAbsolutePath();

                Path targetFilePath = targetDir.resolve(sourcePatternRaw).toAbsolutePath();
                // An existing target is never overwritten, so files already moved by an earlier
                // run are skipped.
                if (Files.exists(sourceFilePath) && !Files.exists(targetFilePath)) {
                    try {
                        FileHelper.moveFile(sourceFilePath, targetFilePath);
                    } catch (IOException e) {
                        SetupLogger.LOGGER.error(String.format("[AddonFilesRelocator] Error during relocation of file %s specified by addon %s ",
                                                               sourcePatternRaw, addonToCheck.getClassName()));
                        SetupLogger.LOGGER.error("[AddonFilesRelocator] Source file path = " + sourceFilePath.toString());
                        SetupLogger.LOGGER.error("[AddonFilesRelocator] Target file path = " + targetFilePath.toString());
                        SetupLogger.LOGGER.error(e);

                        StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("addonsMigration.couldNotRelocateFile",
                                                                                                     sourceFilePath.toString(), targetDir.toString()));
                    }
                }
            }
        }
    }
}
