package com.inet.helpdesk.core.utils;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * This is a helper class to detect change database structures
 *
 *
 */
@InternalApi
public class DatabaseVersionChecker {

    /**
     * Moves CRC values from the files "AllUsers/databasestructure/<key>.long" into the
     * configuration; only the keys "knowledgebase" and "push" are handled.
     */
    @InternalApi
    public static class DVCMigrator implements ConfigurationMigrator {

        /**
         * {@inheritDoc}
         */
        @Override
        public void migrate(Configuration config) {
            for (String structureKey : new String[] {"knowledgebase", "push"}) {
                // Requires the file based persistence; another Persistence implementation makes
                // this cast throw ClassCastException.
                Path kb = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve(String.format("AllUsers/databasestructure/%s.long", structureKey));
                if (Files.isRegularFile(kb)) {
                    try {
                        // The file must hold the decimal CRC only; otherwise the error is logged
                        // and the file is still deleted below, so that key reads as changed
                        // afterwards.
                        Long crc = Long.valueOf(new String(Files.readAllBytes(kb), StandardCharsets.UTF_8));
                        // save the crc within a configurator value
                        new DatabaseVersionChecker().save(structureKey, crc);
                    } catch (NumberFormatException | IOException e) {
                        LogManager.getApplicationLogger().error(e);
                    }
                    try {
                        Files.delete(kb);
                    } catch (IOException e) {
                        LogManager.getApplicationLogger().error(e);
                    }
                }
            }
        }
    }

    /**
     * Helper for persistense
     */
    @JsonData
    public static class DatabaseStructureValue {

        /**
         * Maps a structure key to the CRC32 of its structure resource.
         */
        Map<String, Long> settings = new HashMap<>(); // key --> crc value
    }

    private static ConfigValue<DatabaseStructureValue> DATABASE_STRUCTURE_VERSIONS =
            new ConfigValue<DatabaseStructureValue>(HDConfigKeys.DATABASESTRUCTURE) {

                @Override
                protected DatabaseStructureValue convert(String strValue) throws IllegalArgumentException {
                    // A missing or empty setting yields an empty map, so every key reads as
                    // changed.
                    if (strValue == null || strValue.isEmpty()) {
                        return new DatabaseStructureValue();
                    }
                    return new Json().fromJson(strValue, DatabaseStructureValue.class);
                }
            };

    /**
     * Check if the database structure is changed.
     *
     * @param structureKey the structure
     * @param structureResource url to load the structure text (represents the structure)
     * @return true if the database is changed.
     */
    public boolean isDatabaseStructureChanged(String structureKey, URL structureResource) {
        long currentCrc = getCRCFromResource(structureResource);

        // CRC32 values lie in 0 to 2^32-1, so -1 never equals a real CRC and an unknown key always
        // counts as changed.
        long lastCrc = -1;

        Long longObj = DATABASE_STRUCTURE_VERSIONS.get().settings.get(structureKey);
        lastCrc = longObj == null ? -1 : longObj;

        return lastCrc != currentCrc;
    }

    /**
     * Mark that the database structure is changed.
     *
     * @param structureKey the structure
     * @param structureResource url to load the structure text (represents the structure)
     */
    public void markDatabaseStructureChanged(String structureKey, URL structureResource) {
        long currentCrc = getCRCFromResource(structureResource);
        // After this, isDatabaseStructureChanged returns false for the key until the resource
        // content changes.
        save(structureKey, currentCrc);
    }

    /**
     * Reset all entries. This method should be invoked if at least one database structure is updated.
     */
    public void resetAllDatabaseStructureMarker() {
        // Clears every key in memory and stores the empty map, so every structure reads as changed
        // afterwards.
        DATABASE_STRUCTURE_VERSIONS.get().settings.clear();

        ConfigurationManager.getInstance()
                            .getCurrent()
                            .put(HDConfigKeys.DATABASESTRUCTURE.getKey(), new Json().toJson(DATABASE_STRUCTURE_VERSIONS.get()));

    }

    private void save(String structureKey, long currentCrc) {
        DATABASE_STRUCTURE_VERSIONS.get().settings.put(structureKey, currentCrc);

        // The whole map is written back as JSON, not only the changed key.
        ConfigurationManager.getInstance()
                            .getCurrent()
                            .put(HDConfigKeys.DATABASESTRUCTURE.getKey(), new Json().toJson(DATABASE_STRUCTURE_VERSIONS.get()));

    }

    /** get the crc value of the structure resource */
    private long getCRCFromResource(URL structureResource) {
        CRC32 crc32 = new CRC32();
        // If the resource cannot be read, the error is logged and the CRC of no input, 0, is
        // returned and compared like a real value.
        try (InputStream in = structureResource.openStream()) {
            byte[] bytes = IOFunctions.readBytes(in);
            crc32.update(bytes);
        } catch (IOException e) {
            LogManager.getApplicationLogger().error(e);
        }
        return crc32.getValue();
    }

}
