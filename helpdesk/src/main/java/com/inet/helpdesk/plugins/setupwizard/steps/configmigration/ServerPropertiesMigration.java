/*
 * Carries settings from a legacy ServerProperties file in the migration source directory into a
 * new configuration. The constructor only checks whether the file exists. The file is read the
 * first time getSetting or copyPropertiesTo needs it, converted to the new key format, and
 * extended with the legacy file filter rules serialized as JSON under the email file filter key.
 * The converted properties are then cached in a field, and detectOldConfig clears that cache when
 * the file is gone. Afterwards the old file can be moved aside as ServerProperties.converted,
 * either in place or into the base location, where the file filter file is also deleted.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.config.Configuration;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.ServerPropertiesConverter;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServerPropertiesMigration
{
    /**
     * legacy file filter configuration which is migrated into the email file filter config key
     */
    protected static String fileFilterFileName = "filefilter.properties";

    public static String serverPropertiesFileName = "ServerProperties";

    private Properties serverProperties;

    /**
     * Set by detectOldConfig from a regular-file check; isMigrationNeeded only reports this flag
     * and reads nothing.
     */
    private boolean oldConfigFound = false;

    public ServerPropertiesMigration()
    {
        if (SetupLogger.LOGGER.getLogLevel() < 4)
        {
            SetupLogger.LOGGER.setLogLevel(3);
        }
        // Detection runs at construction, so isMigrationNeeded can be answered at once; call
        // detectOldConfig again if the directory changes later.
        detectOldConfig();
    }

    public boolean isMigrationNeeded()
    {
        return oldConfigFound;
    }

    public void detectOldConfig()
    {
        oldConfigFound = Files.isRegularFile(MigrationPaths.getMigrationSourceDir().resolve(serverPropertiesFileName));
        if (oldConfigFound)
        {
            SetupLogger.LOGGER.info("[ServerProperties] Found old ServerProperties to migrate");
        }
        else
        {
            SetupLogger.LOGGER.info("[ServerProperties] There are no old ServerProperties");
            // Clearing the cache forces the next getSetting or copyPropertiesTo to read again, and
            // with no file that read fails and yields empty properties.
            serverProperties = null;
        }
    }

    private void migrateServerProperties()
    {
        try
        {
            // A missing or unreadable file raises an IOException, a FileNotFoundException when it
            // is absent, which the catch below handles.
            try (InputStream inputStream =
                    new FileInputStream(MigrationPaths.getMigrationSourceDir().resolve(serverPropertiesFileName).toFile()))
            {
                serverProperties = new Properties();
                serverProperties.load(inputStream);
            }

            // Whatever the converter returns becomes the stored properties, and the filter entry
            // is added to that result.
            serverProperties = ServerPropertiesConverter.toNewFormat(serverProperties);

            // A failure reading the filter file also lands in the catch below and discards the
            // properties already converted.
            HashMap<String, String> fileFilterSettings = readFileFilter();

            // Convert the fileFilterSettings object to JSON
            serverProperties.setProperty(HDConfigKeys.EMAIL_FILE_FILTER.getKey(), new Json().toJson(fileFilterSettings));
        }
        catch (IOException e)
        {
            SetupLogger.LOGGER.debug(e);
            // An empty set instead of null stops later getSetting calls from retrying the read,
            // and makes copyPropertiesTo add nothing.
            serverProperties = new Properties();
        }
    }

    /**
     * read and parse the file filter settings.
     *
     * @throws IOException
     *             if the settings could not be read
     */
    private HashMap<String, String> readFileFilter() throws IOException
    {
        HashMap<String, String> fileFilterSettings = new HashMap<>();

        // check if config file exists
        Path fileFilterFilePath = MigrationPaths.getMigrationSourceDir().resolve(fileFilterFileName);
        if (!Files.exists(fileFilterFilePath))
        {
            SetupLogger.LOGGER.info("No '" + fileFilterFileName + "' found, using default filter settings");
            // A missing file is not an error: an empty map is returned and serialized, so the
            // filter key is still written.
            return new HashMap<>();
        }

        // get settings from config file
        InputStream configFile = new FileInputStream(fileFilterFilePath.toFile());
        SetupLogger.LOGGER.info("Custom '" + fileFilterFileName + "' found, updating attachment filter to ConfigKey");

        Properties properties = new Properties();
        try
        {
            properties.load(configFile);

            // Example: an entry *.exe=none gives mask "*.exe" and value "none", which is kept,
            // while *.bat=block is logged as invalid and dropped.
            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                String fileEnding = entry.getValue().toString();
                String mask = entry.getKey() != null ? entry.getKey().toString() : "";
                if ("none".equals(fileEnding) || "open".equals(fileEnding) || "full".equals(fileEnding) || "read".equals(fileEnding))
                {
                    fileFilterSettings.put(mask, fileEnding);
                }
                else
                {
                    SetupLogger.LOGGER.warn("The value '" + fileEnding + "' is invalid! (in file " + fileFilterFileName + ")");
                }
            }
        }
        finally
        {
            // Closing in finally releases the file even when load throws; a failure to close is
            // ignored so it cannot replace the load result.
            try
            {
                configFile.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        return fileFilterSettings;
    }

    public String getSetting(String prop)
    {
        if (serverProperties == null)
        {
            migrateServerProperties();
        }
        // Returns null for keys that are absent after conversion.
        Object setting = serverProperties.get(prop);
        return setting != null ? setting.toString() : null;
    }

    public void copyPropertiesTo(Configuration configuration)
    {
        if (serverProperties == null)
        {
            migrateServerProperties();
        }
        configuration.putAll(serverProperties);
    }

    /**
     * Renames the old ServerProperties to ServerProperties.converted in the migration source directory.
     */
    public void renameToConverted()
    {
        File converted = new File(MigrationPaths.getMigrationSourceDir().toFile(), serverPropertiesFileName + ".converted");
        // File.delete returns false both when the file is absent and when deletion fails; the
        // exists check separates the two so only a real failure is logged. The old target is
        // removed first because Files.move without REPLACE_EXISTING fails when the target exists.
        if (!converted.delete() && converted.exists())
        {
            SetupLogger.LOGGER.warn("[ServerProperties] Could not delete ServerProperties.converted");
        }
        try
        {
            Files.move(MigrationPaths.getMigrationSourceDir().resolve(serverPropertiesFileName), converted.toPath());
        }
        catch (IOException e)
        {
            // A failed move is logged, not thrown, so the caller carries on.
            SetupLogger.LOGGER.error("[ServerProperties] Could not rename ServerProperties to ServerProperties.converted");
        }
    }

    /**
     * Moves the old ServerProperties as .converted into the base location and deletes the legacy file filter file.
     */
    public void cleanUpLegacyFiles()
    {
        // Same delete-then-move steps as renameToConverted, but the target lies in the base
        // location, so ServerProperties leaves the migration source directory.
        File converted = new File(AppDataLocation.getBaseLocationPath().toFile(), serverPropertiesFileName + ".converted");
        if (!converted.delete() && converted.exists())
        {
            SetupLogger.LOGGER.warn("[ServerProperties] Could not delete ServerProperties.converted");
        }
        try
        {
            Files.move(MigrationPaths.getMigrationSourceDir().resolve(serverPropertiesFileName), converted.toPath());
        }
        catch (IOException e)
        {
            SetupLogger.LOGGER.error("[ServerProperties] Could not rename ServerProperties to ServerProperties.converted");
        }
        // The legacy file filter file is deleted from the migration source directory.
        File fileFilterLegacyFile = new File(MigrationPaths.getMigrationSourceDir().toFile(), fileFilterFileName);
        // Delete also returns false when the file is absent, so this warning appears as well when
        // no filter file existed.
        if (!fileFilterLegacyFile.delete())
        {
            SetupLogger.LOGGER.warn("[FileFilter.properties] Could not delete filefilter.properties");
        }
    }
}
