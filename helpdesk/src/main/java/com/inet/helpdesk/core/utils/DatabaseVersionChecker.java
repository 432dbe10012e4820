package com.inet.helpdesk.core.utils;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility class for saving and checking if a database structure needs to be changed on the active server.
 */
@InternalApi
public class DatabaseVersionChecker {

    /**
     * Maps a plugin id to the key its CRC is stored under. The plugin "push.helpdesk" uses "push",
     * the same key DVCMigrator moves over from the old per-key entries.
     */
    private static final Map<String, String> KEY_MAP = new HashMap<>() {
        {
            put("push.helpdesk", "push");
        }
    };

    /**
     * Stored as JSON of a key-to-CRC map. A missing or empty value gives an empty map, so every
     * lookup yields null.
     */
    private static ConfigValue<DatabaseStructureValue> DATABASE_STRUCTURE_VERSIONS = new ConfigValue<DatabaseStructureValue>(HDConfigKeys.DATABASESTRUCTURE) {
        @Override
        protected DatabaseStructureValue convert(String strValue) throws IllegalArgumentException {
            if (strValue != null && !strValue.isEmpty()) {
                return new Json().fromJson(strValue, DatabaseStructureValue.class);
            }
            return new DatabaseStructureValue();
        }
    };

    /**
     * Checks if the database structure has been changed on the active server. This is done by comparing the CRC32 of the
     * file [plugin root class]/setup/databasestructure.xml and the previously stored CRC32 that has been marked as deployed.
     *
     * @param rootPlugin the root plugin
     * @return true if the databasestructure has changed and needs to be deployed, otherwise false
     */
    public boolean isDatabaseStructureChanged(Class<? extends ServerPlugin> rootPlugin) {
        long currentCrc = getCRCFromResource(getStructureURL(rootPlugin));

        // no crc saved or other CRC is saved
        long lastCrc = -1;
        // A key with no stored CRC becomes -1. CRC32 values are always in 0..2^32-1, so -1 never
        // matches and an unknown plugin always reports a change.
        Long longObj = DATABASE_STRUCTURE_VERSIONS.get().settings.get(getKey(rootPlugin));
        lastCrc = longObj == null ? -1 : longObj;

        return lastCrc != currentCrc;
    }

    /**
     * Mark the given structure as installed by the given {@link SupplierWithIOException} at the key.
     * With this information the {@link #isDatabaseStructureChanged(Class)} method knows that the
     * database structure was installed.
     *
     * @param structureKey the key of the structure
     * @param structureResource the resource (with XML content usually) that contains the structure that has
     *                          been installed
     */
    public void markDatabaseStructureChanged(String structureKey, SupplierWithIOException<InputStream> structureResource) {
        // If the stream cannot be read, the error is logged and 0 is stored for the key.
        long currentCrc = 0;
        // The supplied stream is closed here, not by the supplier.
        try (InputStream in = structureResource.get()) {
            currentCrc = getCRCFromResource(in);
        } catch (IOException e) {
            LogManager.getApplicationLogger().error(e);
        }
        save(structureKey, currentCrc);
    }

    /**
     * Mark the given structure as installed by the given resource. This is done by creating a CRC32 of
     * the file [plugin root class]/setup/databasestructure.xml and saving this in the configuration
     * instance. The saved CRC can then be used to check of the file has changed the next time the
     * plugin is started.
     *
     * @param rootPlugin the root plugin
     */
    public void markDatabaseStructureChanged(Class<? extends ServerPlugin> rootPlugin) {
        // If reading fails, getCRCFromResource returns the CRC of no data, which is 0, and 0 is
        // stored.
        long currentCrc = getCRCFromResource(getStructureURL(rootPlugin));
        save(getKey(rootPlugin), currentCrc);
    }

    private URL getStructureURL(Class<? extends ServerPlugin> rootPlugin) {
        return rootPlugin.getResource("setup/databasestructure.xml");
    }

    private String getKey(Class<? extends ServerPlugin> rootPlugin) {
        var pluginInfo = rootPlugin.getAnnotation(PluginInfo.class);
        if (pluginInfo == null) {
            throw new IllegalArgumentException("Class " + rootPlugin.getName() + " is not a the root class of a plugin. " +
                    "Cannot store database state for this class.");
        }
        var key = pluginInfo.id();
        if (KEY_MAP.containsKey(key)) {
            return KEY_MAP.get(key);
        }
        return key;
    }

    /**
     * Updates one key and then writes the whole map back as JSON, so all stored keys are rewritten
     * together.
     */
    private void save(String structureKey, long currentCrc) {
        DATABASE_STRUCTURE_VERSIONS.get().settings.put(structureKey, currentCrc);
        ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.DATABASESTRUCTURE.getKey(), new Json().toJson(DATABASE_STRUCTURE_VERSIONS.get()));
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only by the software created files will be read to calculate a CRC32.")
    private long getCRCFromResource(final URL structureResource) {
        CRC32 crc32 = new CRC32();
        // The CRC is only updated after all bytes are read. On an IOException nothing was added
        // and the result is 0.
        try (InputStream in = structureResource.openStream()) {
            byte[] bytes = IOFunctions.readBytes(in);
            crc32.update(bytes);
        } catch (IOException e) {
            LogManager.getApplicationLogger().error(e);
        }
        return crc32.getValue();
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only by the software created files will be read to calculate a CRC32.")
    private long getCRCFromResource(final InputStream in) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] bytes = IOFunctions.readBytes(in);
        crc32.update(bytes);
        return crc32.getValue();
    }

    /**
     * Moves CRCs kept as decimal text in "AllUsers/databasestructure/<key>.long" into the
     * configuration JSON. The old entry is deleted even when its text is not a number, so each
     * entry is handled once.
     */
    @InternalApi
    public static class DVCMigrator implements ConfigurationMigrator {

        @Override
        public void migrate(Configuration config) {
            String[] knownStructureKeys = new String[]{"knowledgebase", "push"};
            for (String structureKey : knownStructureKeys) {
                PersistenceEntry entry = Persistence.getInstance().resolve(String.format("AllUsers/databasestructure/%s.long", structureKey));
                if (entry.exists()) {
                    try {
                        // Text such as "123" parses. Any other text, including surrounding
                        // whitespace, throws NumberFormatException and that value is dropped.
                        Long crc = Long.valueOf(new String(entry.getBytes(), StandardCharsets.UTF_8));
                        DatabaseVersionChecker dvc = new DatabaseVersionChecker();
                        dvc.save(structureKey, crc);
                    } catch (NumberFormatException e) {
                        LogManager.getApplicationLogger().error(e);
                    }
                    // Deletion has its own catch so a failing entry does not stop the remaining
                    // keys.
                    try {
                        entry.deleteValue();
                    } catch (Throwable e) {
                        LogManager.getApplicationLogger().error(e);
                    }
                }
            }
        }
    }


    /**
     * The field name "settings" is the property name in the stored JSON.
     */
    @JsonData
    public static class DatabaseStructureValue {
        Map<String, Long> settings = new HashMap<>();
    }
}
