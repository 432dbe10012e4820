// Stand-in for the platform's configuration value of the recovery mode, written from the program's calls; not the maker's code.
package com.inet.config;

/**
 * A {@link ConfigValue} that reads the recovery configuration while the recovery mode runs, else the current one.
 * @param <T> the type of the value
 */
public class RecoveryConfigValue<T> extends ConfigValue<T> {

    /**
     * @param key the key of the value
     */
    public RecoveryConfigValue( ConfigKey key ) {
        super( key );
    }

    @Override
    String getString() {
        if( ConfigurationManager.isRecoveryMode() ) {
            Configuration config = ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() );
            if( config != null ) {
                return config.get( getConfigKey() );
            }
        }
        return super.getString();
    }
}
