// Stand-in for the platform's configuration change event, written from the program's calls; not the maker's code.
package com.inet.config;

/**
 * Tells of a change of a configuration. Types: 0 another configuration became current, 1 a configuration was
 * created, 2 values of a configuration were changed ({@link ConfigurationModificationEvent}).
 */
public class ConfigurationChangeEvent {

    private final int           type;

    private final Configuration config;

    private final boolean       isCurrent;

    /**
     * @param type the type of the change
     * @param config the changed configuration
     * @param isCurrent whether it is the current configuration
     */
    public ConfigurationChangeEvent( int type, Configuration config, boolean isCurrent ) {
        this.type = type;
        this.config = config;
        this.isCurrent = isCurrent;
    }

    /** @return the type of the change */
    public int getType() {
        return type;
    }

    /** @return the changed configuration */
    public Configuration getChangedConfiguration() {
        return config;
    }

    /** @return the name of the changed configuration */
    public String getChangedConfigurationName() {
        return config.getName();
    }

    /** @return the scope of the changed configuration */
    public int getChangedConfigurationScope() {
        return config.getScope();
    }

    /** @return whether the changed configuration is the current one */
    public boolean isCurrentConfiguration() {
        return isCurrent;
    }
}
