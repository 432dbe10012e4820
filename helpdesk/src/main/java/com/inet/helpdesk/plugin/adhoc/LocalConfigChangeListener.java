/*
 * Tracks a fixed set of adhoc and repository configuration keys and keeps their last known values
 * in a map. init must be called first to seed the map from a configuration. After that, each
 * change event on the current configuration re-reads the watched keys and stores any value that
 * differs from the recorded one. A modification event only triggers this re-read when one of the
 * watched keys is among its changed keys.
 */
package com.inet.helpdesk.plugin.adhoc;

import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Listener to configuration changes.
 *
 */
public class LocalConfigChangeListener implements ConfigurationChangeListener {

    /**
     * These are the watched keys; a modification event that names none of them is dropped early.
     */
    private Set<String> CHECK_KEYS = new HashSet<>(Arrays.asList("adhoc.enabled",
                                                                 "adhoc.dataLocation.type",
                                                                 "adhoc.dataLocation.directory",
                                                                 "adhoc.dataLocation.root",
                                                                 "ccrepository.pathlist"));

    /**
     * Holds the last seen value per watched key. It is written by init, and by
     * configurationChanged under a lock on this map.
     */
    private Map<String, String> recent = new HashMap<>();

    /** Config value of the database configurations */
    public static final ConfigValue<DatabaseConfigInfoList> DB_CONFIGS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

    /**
     * Initialize the observed data
     *
     * @param config the current configuration
     */
    public void init(Configuration config) {
        // Seeding matters because, with an empty map, every key that has a non-null value would
        // count as changed on the first event.
        for (String key : CHECK_KEYS) {
            recent.put(key, config.get(key));
        }
    }

    @Override
    public void configurationChanged(ConfigurationChangeEvent e) {
        // Events for any configuration other than the current one are ignored.
        if (!e.isCurrentConfiguration()) {
            return;
        }
        int type = e.getType();
        // For type 2 the event is inspected further, type 0 goes straight to the full comparison,
        // and any other type returns.
        if (type == 2) {
            if (e.getType() == 2
                && e instanceof ConfigurationModificationEvent) {
                ConfigurationModificationEvent cm = (ConfigurationModificationEvent)e;
                boolean hasData = false;
                for (String key : cm.getChangedKeys()) {
                    if (CHECK_KEYS.contains(key)) {
                        hasData = true;
                        break;
                    }
                }
                if (!hasData) {
                    return;
                }
            }
        } else if (type != 0) {
            return;
        }

        boolean isChange = false;
        // The reads and writes of the map happen in one block locked on the map, so two events
        // cannot interleave their updates.
        synchronized (recent) {
            Configuration config = e.getChangedConfiguration();
            for (String key : CHECK_KEYS) {
                String current = config.get(key);
                // Objects.equals treats two nulls as equal, so a key that is unset both before and
                // now is not a change.
                if (!Objects.equals(current, recent.get(key))) {
                    recent.put(key, current);
                    isChange = true;
                }
            }
        }
    }
}
