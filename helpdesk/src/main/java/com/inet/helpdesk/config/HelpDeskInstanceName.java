package com.inet.helpdesk.config;

import com.inet.lib.core.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Tool to find out the current installation name of HelpDesk, so that a
 * different value is available for every HelpDesk installed on the same machine.
 * <p>
 * The name is taken from the installation directory. If that directory is not
 * located in a standard application directory, a hash of its path is appended.
 *
 */
public class HelpDeskInstanceName {

    /**
     * Computed on the first call to get() and reused for the rest of the process.
     */
    private static String INSTANCE_NAME;

    /**
     * The constructor is protected. For static access use {@link #get()}.
     */
    protected HelpDeskInstanceName() {
        // Nothing here.
    }

    /**
     * Returns the instance name of the HelpDesk installation.
     *
     * @return A suitable instance name for the current installation of HelpDesk.
     */
    public static String get() {
        if (INSTANCE_NAME == null) {
            INSTANCE_NAME = new HelpDeskInstanceName().getInstanceName();
        }
        return INSTANCE_NAME;
    }

    String getInstanceName() {
        Path installDir = getInstallDir();
        // A macOS bundle runs from a nested "Java" folder; going up two levels turns
        // /Applications/X.app/Contents/Java into /Applications/X.app.
        if (isMac() && installDir.toString().endsWith("Java")) {
            installDir = installDir.getParent().getParent();
        }
        return getConfigurationName(installDir);
    }

    /**
     * Returns the HelpDesk installation dir, which is the parent of the
     * current working directory.
     *
     * @return the HelpDesk installation directory
     */
    protected Path getInstallDir() {
        // The working directory is expected to be one level below the installation directory.
        return Paths.get(System.getProperty("user.dir")).getParent().toAbsolutePath();
    }

    /**
     * Wraps the static call {@code System.getenv(String)} so subclasses can override that behaviour.
     */
    protected String getEnvironmentVar(String envVar) {
        return System.getenv(envVar);
    }

    /**
     * @return true if the current operating system is some Windows variant, false otherwise.
     */
    protected boolean isWindows() {
        return OS.isWindows();
    }

    /**
     * @return true if the current operating system is some macOS/OS X variant, false otherwise.
     */
    protected boolean isMac() {
        return OS.isMac();
    }

    /**
     * Gets the standard Mac applications directory
     */
    protected Path getMacApplicationsDir() {
        return Paths.get("/Applications");
    }

    /**
     * Gets the usr/share dir (non Mac)
     */
    protected Path getUsrShareDir() {
        return Paths.get("/usr/share");
    }

    String getConfigurationName(Path installDir) {
        try {
            // Resolves links so that an installation reached through a link gets the same name and
            // hash. If resolving fails, the path is used as given.
            installDir = installDir.toRealPath();
        } catch (IOException ignored) {
        }

        Path parentPath = installDir.getParent();
        if (isWindows()) {
            return getInstanceNameWindows(installDir, parentPath);
        } else {
            return getInstanceNameNonWindows(installDir, parentPath);
        }
    }

    private String getInstanceNameNonWindows(Path installDir, Path parentPath) {
        String name = installDir.toFile().getName();

        Path appDir = isMac() ? getMacApplicationsDir() : getUsrShareDir();

        try {
            // The plain name is used only when the installation sits directly in the standard
            // application directory. isSameFile also matches a link to that directory.
            if (Files.isSameFile(parentPath, appDir)) {
                if (isMac() && name.endsWith(".app")) {
                    name = name.substring(0, name.length() - ".app".length());
                }
                return name;
            }
        } catch (IOException ignored) {
            // if Files#isSameFile fails, just return a name of the hashCode
        }

        // An installation elsewhere gets a suffix, e.g. "hd_" plus the hex hashCode of its full
        // path. Two installations with the same folder name still differ.
        return name + '_' + Integer.toHexString(installDir.toString().hashCode());
    }

    private String getInstanceNameWindows(Path installDir, Path parentPath) {
        String name = installDir.toFile().getName();

        // Environment variables that may point at a Program Files directory. Unset ones map to
        // null and are skipped.
        List<String> programFileLocations = new ArrayList<String>() {{
            add("ProgramFiles");
            add("ProgramFiles(x86)");
            add("ProgramW6432");
        }};

        // Convert (programFilesEnvVar -> /some/path) to 'null' or the Path of /some/path
        Function<String, Path> envVarToPath = envVarName -> {
            String envVar = getEnvironmentVar(envVarName);
            return (envVar == null) ? null : new File(envVar).toPath();
        };

        Predicate<Path> isSameFileAsParentPath = path -> {
            try {
                return Files.isSameFile(parentPath, path);
            } catch (IOException e) {
                // A missing or unreadable directory counts as no match, so it leads to a hashed
                // name.
                return false;
            }
        };

        boolean isParentPathAStandardProgramFilesDir = programFileLocations.stream()
                .map(envVarToPath).filter(Objects::nonNull).anyMatch(isSameFileAsParentPath);

        return isParentPathAStandardProgramFilesDir
                ? name
                : name + '_' + Integer.toHexString(installDir.toString().toLowerCase().hashCode());

    }
}
