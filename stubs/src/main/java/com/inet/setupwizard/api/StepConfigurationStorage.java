// Stand-in for the platform's storage of step configurations, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configurations of the steps of a setup run, by step key.
 */
public class StepConfigurationStorage {

    private final Map<StepKey, StepConfiguration> configurations = new LinkedHashMap<>();

    /**
     * @param key the key of a step
     * @return its configuration, or null
     */
    public StepConfiguration get( StepKey key ) {
        return configurations.get( key );
    }

    /**
     * @param key the key of a step
     * @param configuration its configuration
     */
    public void put( StepKey key, StepConfiguration configuration ) {
        configurations.put( key, configuration );
    }
}
