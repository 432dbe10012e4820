// Stand-in for the platform's configuration structure, written from the program's calls; not the maker's code.
package com.inet.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ServerPluginManager;

/**
 * The structure of the configuration, as the registered {@link ConfigStructureProvider}s make it.
 */
public class ConfigStructure {

    /** What a provider did with a value to save. */
    public enum SaveState {
        /** the key is not of this provider */
        NONE,
        /** the value was saved */
        SAVE
    }

    private final ConfigStructureSettings settings;

    private final boolean                 advanced;

    /**
     * @param settings the values of the dialog
     * @param advanced whether the advanced view is shown
     */
    public ConfigStructure( ConfigStructureSettings settings, boolean advanced ) {
        this.settings = settings;
        this.advanced = advanced;
    }

    /** @return the groups of all registered providers, in their order */
    public List<ConfigGroup> getGroups() {
        Set<ConfigGroup> groups = new TreeSet<>();
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
            provider.addGroupsTo( groups, advanced, settings );
        }
        return new ArrayList<>( groups );
    }
}
