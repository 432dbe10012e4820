/*
 * Moves the contents of old attachment subdirectories into a dedicated directory, keeping each
 * path relative to the attachment directory, then deletes the emptied source directories. Files
 * that lie directly in the attachment directory stay where they are. Of its direct child
 * directories, the walk descends only into those named "Attachments_" plus digits,
 * "Attachments_Temp" or "Attachments_Puffer", and it skips every other child whole. All deeper
 * directories are followed. The three walk callbacks share the fields set by the constructor:
 * preVisitDirectory creates the target directory, visitFile moves each file into it, and
 * postVisitDirectory then deletes the source directory. Failures on single files or directories
 * are logged, most are also added as step warnings, and the walk goes on.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.logging.Logger;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Relocates files from old attachment directories
 * which may remain without any references from database, to a dedicated
 * directory.
 */
public class AttachmentDirectoryRelocator {

    /**
     * Root of the walk; its absolute form is the reference for every relativize and same-directory
     * check.
     */
    private Path attachmentDir;
    private Path dedicatedDir;
    private Logger logger;

    /**
     * Constructor.
     *
     * @param attachmentDir path of directory which contains the old
     *                      attachment directories.
     * @param dedicatedDir new place for the attachment directories.
     * @param logger to write info about the process to.
     *
     * @throws IllegalArgumentException when attachmentDir or dedicatedDir are null, when
     *                                  attachmentDir is not an existing directory, when dedicatedDir
     *                                  exists but it is not a directory, when attachmentDir and
     *                                  dedicatedDir denote the same path, when logger is null.
     */
    public AttachmentDirectoryRelocator(Path attachmentDir, Path dedicatedDir, Logger logger) {

        if (attachmentDir == null) {
            throw new IllegalArgumentException("attachment directory path must not be null");
        }

        if (!Files.exists(attachmentDir)) {
            throw new IllegalArgumentException("attachment directory path must denote directory "
                                               + "which exists but denotes "
                                               + attachmentDir.toAbsolutePath().toString());
        }

        if (!Files.isDirectory(attachmentDir)) {
            throw new IllegalArgumentException("attachment directory path must denote "
                                               + "directory but denotes "
                                               + attachmentDir.toAbsolutePath().toString());
        }

        if (dedicatedDir == null) {
            throw new IllegalArgumentException("dedicated directory path must not be null");
        }

        // A dedicated directory that does not exist yet is allowed, because the directories are
        // created during the walk.
        if (Files.exists(dedicatedDir) && !dedicatedDir.toFile().isDirectory()) {
            throw new IllegalArgumentException("dedicated directory path must denote "
                                               + "directory but denotes "
                                               + dedicatedDir.toAbsolutePath().toString());
        }

        // Equal directories would make every target the same as its source, so this case is
        // rejected.
        if (isSameDirectory(attachmentDir, dedicatedDir)) {
            throw new IllegalArgumentException("attachment directory path "
                                               + "and dedicated directory path must denote "
                                               + "different directories");
        }

        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }

        this.attachmentDir = attachmentDir;
        this.dedicatedDir = dedicatedDir;
        this.logger = logger;
    }

    /**
     * Relocates files found inside the attachmentDir. Files, which
     * are placed directly in attachmentDir are not moved.
     */
    public void relocateOldDirectories() {

        // Files.walkFileTree with a SimpleFileVisitor rethrows any entry it cannot read, which
        // ends the whole walk; that case is only logged here and not added as a step warning.
        try {
            Files.walkFileTree(attachmentDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    return relocateFile(file);
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir,
                        BasicFileAttributes attrs) {
                    return prepareTargetDirectory(dir);
                }

                @Override
                public FileVisitResult postVisitDirectory(Path source, IOException e) {
                    return finishSourceDirectory(source, e);
                }
            });

        } catch (IOException e) {
            logger.warn("Exception occurred during relocation of old attachment directories"
                        + " which remain after migration.");
            logger.warn(e);
        }
    }

    private FileVisitResult relocateFile(Path source) {

        // A file whose parent is the attachment directory itself is left in place.
        if (isInAttachmentDir(source)) {
            return FileVisitResult.CONTINUE;
        }

        // Example: with attachment directory /data/att, the file /data/att/Attachments_3/a.pdf
        // relativizes to Attachments_3/a.pdf and moves to <dedicated>/Attachments_3/a.pdf.
        Path relativized = attachmentDir.relativize(source);
        Path target = dedicatedDir.resolve(relativized);

        try {
            // REPLACE_EXISTING overwrites a same-named file already in the target, for example one
            // left by an earlier run.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {

            String absSource = source.toAbsolutePath().toString();
            String absTarget = target.toAbsolutePath().toString();
            String warningMsg = "File denoted by \"" + absSource
                                + "\" could not be moved to \"" + absTarget;

            logger.warn(warningMsg);
            logger.warn(e);
            StepExecutionWarnings.get().warn(() -> warningMsg);
        }

        return FileVisitResult.CONTINUE;
    }

    private FileVisitResult prepareTargetDirectory(Path source) {

        Path fileName = source.getFileName();
        // The root itself has a different parent, so it passes the not-in-attachment-dir test.
        // Deeper directories pass the same way. A direct child passes only by its name. Because of
        // the short-circuit, getFileName is non-null whenever isTempOrBufferDirectory is reached.
        if (fileName == null
            || (!isInAttachmentDir(source)
                || AttachmentDirectoryNames.isAttachmentDirectoryName(fileName.toString())
                || isTempOrBufferDirectory(source))) {

            // No target is created for an empty directory, but postVisitDirectory still deletes
            // it, so empty directories vanish rather than move. A directory that cannot be listed
            // counts as non-empty.
            if (isEmptyDirectory(source)) {
                return FileVisitResult.CONTINUE;
            }

            // The root maps to the dedicated directory itself, which is created by the first
            // child's createDirectories.
            if (!isSameDirectory(attachmentDir, source)) {
                Path relativized = attachmentDir.relativize(source);
                Path target = dedicatedDir.resolve(relativized);

                try {
                    Files.createDirectories(target);
                } catch (IOException e) {

                    String absSource = source.toAbsolutePath().toString();
                    String absTarget = target.toAbsolutePath().toString();
                    String warningMsg = "Target directory denoted by " + absTarget
                                        + " could not be created so source "
                                        + "directory which is denoted by " + absSource
                                        + " is not going to be relocated.";

                    logger.warn(warningMsg);
                    StepExecutionWarnings.get().warn(() -> warningMsg);
                    // Skipping the subtree leaves its files in place, and because the walker does
                    // not call postVisitDirectory for a skipped directory, the source directory is
                    // not deleted either.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }

            return FileVisitResult.CONTINUE;

        } else {
            // Other direct child directories, and everything inside them, remain untouched.
            return FileVisitResult.SKIP_SUBTREE;
        }
    }

    private FileVisitResult finishSourceDirectory(Path source, IOException e) {

        if (e != null) {
            logger.warn("Exception occurred during relocation of directory denoted by "
                        + source.toAbsolutePath().toString());
            logger.warn(e);
        }

        // Files.delete removes only an empty directory, so a directory with a file that failed to
        // move survives and only a warning is logged; the root is never deleted.
        if (!isSameDirectory(attachmentDir, source)) {

            try {
                Files.delete(source);
            } catch (IOException e1) {
                logger.warn("Source directory denoted by "
                            + source.toAbsolutePath().toString()
                            + " could not be deleted after"
                            + " relocation of its content.");
                logger.warn(e1);
            }
        }

        return FileVisitResult.CONTINUE;
    }

    private boolean isSameDirectory(Path first, Path second) {
        // Compares the absolute forms as Path values, without normalizing them or resolving links.
        return first.toAbsolutePath().equals(second.toAbsolutePath());
    }

    private boolean isInAttachmentDir(Path directory) {
        // The parent is null for a root path or a relative path with a single element.
        Path parent = directory.getParent();
        if (parent == null) {
            return false;
        }

        return isSameDirectory(attachmentDir, parent);
    }

    private static boolean isEmptyDirectory(Path directory) {

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
            // Only the first entry is requested, so large directories are not listed in full.
            return !dirStream.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * AttachmentDirectoryNames does not match these directories.
     */
    private boolean isTempOrBufferDirectory(Path path) {
        String name = path.getFileName().toString();
        return name.equals("Attachments_Temp") || name.equals("Attachments_Puffer");
    }
}
