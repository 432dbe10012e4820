/*
 * Finds the server directory of an older installation on non-Windows systems. The first getBaseDir
 * call runs check and caches its result. On Windows, when nothing is found or when reading fails,
 * the result is EMPTY_PATH. The lookup first reads the system preferences for a recorded install
 * path, saving that installation's preferences to a properties file along the way, and otherwise
 * falls back to a fixed default directory that must contain a ServerProperties file.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.core.OS;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UnixBaseDirLocator
{
    /**
     * Marks "not found". isBaseDirFound compares by reference, so every not-found return must use
     * this constant; a fresh Paths.get("") would count as found.
     */
    public static final Path EMPTY_PATH = Paths.get("");

    private Path             baseDir;

    public Path getBaseDir()
    {
        // check always leaves a non-null path, so the lookup runs only once per instance.
        if (baseDir == null)
        {
            check();
        }
        return baseDir;
    }

    public boolean isBaseDirFound()
    {
        return getBaseDir() != EMPTY_PATH;
    }

    void check()
    {
        if (!OS.isWindows())
        {
            baseDir = findUnixBaseDir();
            HDLogger.info("[UnixCheck] Base dir is " + baseDir);
        }
        else
        {
            HDLogger.info("[UnixCheck] System is windows");
            baseDir = EMPTY_PATH;
        }
    }

    private Path findUnixBaseDir()
    {
        Preferences preferences;
        try
        {
            preferences = Preferences.systemRoot();

            if (!preferences.nodeExists("helpdeskpreferences"))
            {
                HDLogger.info("[UnixCheck] no helpdeskpreferences exists");
                return findDefaultInstallDir();
            }
            Preferences installPrefs = preferences.node("helpdeskpreferences");
            // childrenNames lists the installations recorded under this node; none means falling
            // back to the default directory.
            String[] names = installPrefs.childrenNames();
            if (names.length == 0)
            {
                HDLogger.info("[UnixCheck] no old installation exists");
                return findDefaultInstallDir();
            }

            // only the first installation is used
            Preferences appPrefs = installPrefs.node(names[0]);

            // copy the preferences and store them to setup76.properties
            Properties properties = new Properties();
            for (String key : appPrefs.keys())
            {
                properties.setProperty(key, appPrefs.get(key, ""));
            }
            // A relative name, so the file is written to the current working directory and
            // overwritten on each lookup.
            try (FileOutputStream fileOutputStream = new FileOutputStream("setup76.properties"))
            {
                properties.store(fileOutputStream, "by UnixMigrationChecker");
            }

            String path = properties.getProperty("INSTALL_PATH");
            if (path == null || path.isEmpty())
            {
                HDLogger.info("[UnixCheck] no INSTALL_PATH exists");
                return findDefaultInstallDir();
            }
            // Example: INSTALL_PATH /srv/hd gives /srv/hd/Server.
            return Paths.get(path).resolve("Server");
        }
        catch (BackingStoreException | IOException e)
        {
            // A preferences or file-write failure ends the search here without trying the default
            // directory.
            HDLogger.error(e);
            return EMPTY_PATH;
        }
    }

    private Path findDefaultInstallDir()
    {
        Path defaultDir = Paths.get("/opt/i-net_HelpDesk/");
        if (Files.isDirectory(defaultDir))
        {
            Path defaultConfig = Paths.get("/opt/i-net_HelpDesk/Server/ServerProperties");
            // The directory alone is not enough: without ServerProperties there is nothing to
            // migrate, so EMPTY_PATH is returned.
            if (Files.isRegularFile(defaultConfig))
            {
                return Paths.get("/opt/i-net_HelpDesk/Server");
            }
            HDLogger.info("[UnixCheck] no serverproperties exists in old default install dir");
            return EMPTY_PATH;
        }
        HDLogger.info("[UnixCheck] no old default install dir exists");
        return EMPTY_PATH;
    }
}
