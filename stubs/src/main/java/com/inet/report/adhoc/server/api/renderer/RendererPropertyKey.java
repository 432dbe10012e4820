// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A key of a property of the ad hoc renderer; keys are compared by identity.
 * @param <T> the type of the property's value
 */
public final class RendererPropertyKey<T> {

    private final String name;

    /**
     * @param name the name of the property
     */
    public RendererPropertyKey( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
