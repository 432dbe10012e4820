// Stand-in for the platform's setup step key, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.Objects;

/**
 * Names a setup step.
 */
public class StepKey {

    private final String key;

    /**
     * Creates a key.
     * @param key the name
     */
    public StepKey( String key ) {
        this.key = key;
    }

    /**
     * @return the name
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof StepKey && Objects.equals( key, ((StepKey)obj).key );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }

    @Override
    public String toString() {
        return key;
    }
}
